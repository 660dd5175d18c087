package kr.co.selraria.order.feature.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 성인상품 접근 게이트 실행기.
 *
 * 잠금 상태는 소유하지 않는다 — 실제 잠금/해금 상태는 [AdultGate] 싱글턴에만 있고,
 * 이 클래스는 성인상품이 잠겨 있을 때 해금 후 실행할 동작을 보관할 뿐이다.
 */
internal class AdultGateLauncher {
    /** 해금 후 실행할 동작(보류 중인 동작이 없으면 null). */
    internal var pending: (() -> Unit)? by mutableStateOf(null)

    /**
     * 성인상품이고 아직 잠금 상태면 동작을 [pending]에 보류한다.
     * 이미 해금됐거나 성인상품이 아니면 그대로 즉시 실행한다.
     */
    fun run(adultGoods: Boolean, action: () -> Unit) {
        if (AdultGate.hides(adultGoods)) {
            // Only the latest blocked action is kept, because a new one replaces any earlier
            // pending action. Nothing runs until a caller invokes pending.
            pending = action
        } else {
            action()
        }
    }
}
