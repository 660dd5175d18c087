package kr.co.selraria.order.feature.payment

import java.util.concurrent.atomic.AtomicBoolean

/**
 * KSCAT 결제 in-flight 게이트. 결제 구간 동안 한 번에 하나만 진입할 수 있다.
 */
object KscatGate {
    private val busy = AtomicBoolean(false)

    /** 상태 변화 시 호출. 내부에서 던진 예외는 결제를 막지 못하게 삼킨다 */
    @Volatile
    var onChange: ((Boolean) -> Unit)? = null

    val inFlight: Boolean get() = busy.get()

    fun tryEnter(): Boolean {
        // Only one caller can win the compare-and-set, and onChange(true) fires only on that real
        // transition.
        val changed = busy.compareAndSet(false, true)
        if (changed) runCatching { onChange?.invoke(true) }
        return changed
    }

    fun exit() {
        // There is no ownership check. Any call clears the gate and fires onChange(false), even
        // when nothing had entered.
        busy.set(false)
        runCatching { onChange?.invoke(false) }
    }
}
