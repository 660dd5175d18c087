package kr.co.selraria.order.core.notify

import kr.co.selraria.order.core.design.OrderStatusPresentation

/** 게스트 상태 알림 분류. */
object GuestAlertPolicy {
    /** 알릴 상태인지 — 빈 값·no_show·미인식 상태는 침묵. */
    fun announces(status: String?): Boolean {
        // no_show stays silent here even if OrderStatusPresentation recognises it.
        if (status.isNullOrBlank() || status == "no_show") return false
        return OrderStatusPresentation.isKnown(status)
    }
}
