package kr.co.selraria.order.feature.kioskadmin

/** 어드민 진입 게이트 상태. */
sealed interface AdminGate {
    /**
     * Sealed, so a when over the gate state has to handle all three cases.
     */
    data object Closed : AdminGate
    data object PinRequired : AdminGate
    data object Open : AdminGate
}
