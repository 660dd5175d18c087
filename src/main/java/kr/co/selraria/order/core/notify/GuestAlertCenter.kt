package kr.co.selraria.order.core.notify

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 주문 상태 알림 센터 — 알릴 상태가 오면 현재 알림을 갱신하고 차임을 울린다. */
object GuestAlertCenter {
    private val _current = MutableStateFlow<OrderAlert?>(null)
    val current: StateFlow<OrderAlert?> = _current.asStateFlow()

    private val seq = AtomicLong(0)

    /** 알릴 상태가 아니면 침묵. */
    fun announce(status: String?, orderNumber: String?, prepMinutes: Int?) {
        // announces is false for null or blank status, so the status!! below cannot throw.
        if (!GuestAlertPolicy.announces(status)) return
        _current.value = OrderAlert(
            orderNumber = orderNumber.orEmpty(),
            status = status!!,
            prepMinutes = prepMinutes,
            seq = seq.incrementAndGet(),
        )
        GuestChime.play()
    }

    /** 표시 중인 건이 [alert] 와 같을 때만 해제 — 재트리거분 덮어쓰기 방지(CAS). */
    fun dismiss(alert: OrderAlert) {
        _current.compareAndSet(alert, null)
    }
}
