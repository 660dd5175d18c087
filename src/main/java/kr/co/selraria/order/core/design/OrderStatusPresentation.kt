package kr.co.selraria.order.core.design

import kr.co.selraria.order.core.network.GuestOrderStoreState

/**
 * 주문 상태 -> 사용자용 표현(i18n key + ko fallback) 단일 소스.
 *
 * 라벨 번역은 호출부에 맡기고, 이 객체는 status 코드 → (key, ko fallback)만 제공한다.
 *
 * 상태값 분류:
 *   received/preparing  = 접수/준비 단계
 *   dispatched          = 배차됨
 *   delivering          = 배달 중
 *   ready_for_pickup    = 수령 대기
 *   delivered/picked_up = 완료
 *   rejected/cancelled/no_show = 종료(접수 불가/취소/미수령)
 */
object OrderStatusPresentation {
    /** status 코드 → 사용자 진행 분류. 알 수 없는 코드는 [OrderProgress.Preparing]. */
    fun of(status: String): OrderProgress =
        when (status) {
            "received", "preparing" -> OrderProgress.Preparing

            "ready_for_pickup", "dispatched", "delivering" -> OrderProgress.Underway

            "delivered", "picked_up", "rejected", "cancelled", "no_show" -> OrderProgress.Finished

            else -> OrderProgress.Preparing
        }

    /**
     * 알려진 상태 코드인가. [of] 가 Preparing 으로 떨어뜨리는 *알 수 없는* 값은 false.
     */
    fun isKnown(status: String): Boolean =
        status in setOf(
            "received",
            "preparing",
            "dispatched",
            "delivering",
            "ready_for_pickup",
            "delivered",
            "picked_up",
            "rejected",
            "cancelled",
            "no_show",
        )

    /**
     * 여러 주문 중 아직 진행 중인(Finished 가 아닌) 것이 하나라도 있나.
     * 빈 목록·전부 종료면 false.
     */
    fun hasActive(statuses: List<String>): Boolean = statuses.any { of(it) != OrderProgress.Finished }

    /**
     * 상태 라벨에 대응하는 i18n key 를 반환한다. 알 수 없는 코드는 "진행 중" 키.
     */
    fun labelKey(status: String): String =
        when (of(status)) {
            // Unknown codes share Preparing with received and preparing. isKnown splits them so
            // unknown codes get the generic in-progress key.
            OrderProgress.Preparing -> if (isKnown(status)) "kiosk.orders.statusPreparing" else "kiosk.orders.statusInProgress"
            // The else branch here can only be "delivering", because of() maps just three codes to
            // Underway.
            OrderProgress.Underway ->
                when (status) {
                    "ready_for_pickup" -> "kiosk.orders.statusReady"
                    "dispatched" -> "kiosk.orders.statusDispatched"
                    else -> "kiosk.orders.statusDelivering"
                }
            // The else branch covers delivered and picked_up.
            OrderProgress.Finished ->
                when (status) {
                    "rejected" -> "kiosk.orders.statusRejected"
                    "cancelled" -> "kiosk.orders.statusCancelled"
                    "no_show" -> "kiosk.orders.statusNoShow"
                    else -> "kiosk.orders.statusDone"
                }
        }

    /**
     * 매장별 상태 [states] 중 일부만 거절/취소됐을 때 그 매장 이름들을 돌려준다.
     * 거절/취소된 매장이 없거나 전부 그렇다면 빈 리스트. [GuestOrderStoreState.storeName] 이
     * null 이면 빈 문자열로 흡수한다.
     */
    fun partiallyRejectedStores(states: List<GuestOrderStoreState>): List<String> {
        // Only rejected and cancelled count here; no_show stores are never listed.
        val rejected = states.filter { it.status == "rejected" || it.status == "cancelled" }
        // An empty list returns empty. So does a list where every store is rejected or cancelled.
        // With 3 stores and 1 rejected, one name comes back.
        if (rejected.isEmpty() || rejected.size == states.size) return emptyList()
        return rejected.map { it.storeName.orEmpty() }
    }

    /** 주문 진행바 한 칸의 키(i18n) + ko 라벨. */
    data class Step(val status: String, val key: String, val fallback: String)

    /**
     * 배달 진행 순서(idx 기준 좌→우). `ready_for_pickup`/`picked_up`은 픽업 전용이라 제외 —
     * 배달 주문은 이 5칸을 거친다: 접수 → 준비 → 배차 → 배달 중 → 배달 완료.
     */
    private val DELIVERY_STEPS =
        listOf(
            Step("received", "kiosk.orders.stepReceived", "접수됨"),
            Step("preparing", "kiosk.orders.stepPreparing", "준비 중"),
            Step("dispatched", "kiosk.orders.stepDispatched", "배차됨"),
            Step("delivering", "kiosk.orders.stepDelivering", "배달 중"),
            Step("delivered", "kiosk.orders.stepDelivered", "배달 완료"),
        )

    /**
     * 픽업 진행 순서. `dispatched`/`delivering`는 배달 전용이라 제외 —
     * 픽업 주문은: 접수 → 준비 → 수령 대기 → 수령 완료.
     */
    private val PICKUP_STEPS =
        listOf(
            Step("received", "kiosk.orders.stepReceived", "접수됨"),
            Step("preparing", "kiosk.orders.stepPreparing", "준비 중"),
            Step("ready_for_pickup", "kiosk.orders.stepReady", "수령 대기"),
            Step("picked_up", "kiosk.orders.stepPickedUp", "수령 완료"),
        )

    /**
     * 거절/취소/미수령 — 진행 단계가 없는 종료 상태.
     */
    private val STOPPED = setOf("cancelled", "rejected", "no_show")

    /**
     * 상태별 진행 바 렌더 정보. [stoppedStatus] 가 non-null 이면 진행 바 대신 거절/취소/미수령
     * 안내를 그려야 한다(그땐 [current] 는 -1). null 이면 [steps] 에서 [current] idx가
     * 완료(~idx) / 현재(idx) / 남은(idx+1~) 상태다. status 를 진행 순서에서 못 찾으면(알 수
     * 없는 값) 처음(0)으로 둔다.
     */
    data class StepTrack(
        val steps: List<Step>,
        val current: Int,
        val stoppedStatus: String?,
    )

    /**
     * Any orderMethod other than exactly "pickup", including an empty string, uses the delivery
     * steps.
     */
    fun track(
        status: String,
        orderMethod: String,
    ): StepTrack {
        val isPickup = orderMethod == "pickup"
        val steps = if (isPickup) PICKUP_STEPS else DELIVERY_STEPS
        /**
         * Stopped statuses are checked before the step lookup, so they report -1 rather than
         * falling back to 0.
         */
        if (status in STOPPED) {
            return StepTrack(steps = steps, current = -1, stoppedStatus = status)
        }
        var idx = steps.indexOfFirst { it.status == status }
        // 배달 주문에 'ready_for_pickup' 이 오면 DELIVERY_STEPS 에 없으므로 '준비 중'(idx 1)으로 둔다.
        if (idx < 0 && !isPickup && status == "ready_for_pickup") idx = 1
        // 픽업 주문의 'delivered' 는 PICKUP_STEPS 에 없으므로 맨 끝 칸(수령 완료)으로 둔다.
        if (idx < 0 && isPickup && status == "delivered") idx = steps.lastIndex
        /**
         * A status missing from the chosen track falls back to step 0. For example, a pickup order
         * reporting "delivering" shows as received.
         */
        return StepTrack(steps = steps, current = if (idx >= 0) idx else 0, stoppedStatus = null)
    }

    /** [labelKey] 에 대응하는 ko 폴백 문자열. */
    fun labelFallback(status: String): String =
        when (of(status)) {
            // This must mirror labelKey branch for branch, so each key and its fallback describe
            // the same state.
            OrderProgress.Preparing -> if (isKnown(status)) "준비 중" else "진행 중"
            OrderProgress.Underway ->
                when (status) {
                    "ready_for_pickup" -> "수령 대기"
                    "dispatched" -> "배차됨"
                    else -> "배달 중"
                }
            OrderProgress.Finished ->
                when (status) {
                    "rejected" -> "접수 불가"
                    "cancelled" -> "취소됨"
                    "no_show" -> "미수령"
                    else -> "완료"
                }
        }
}
