package kr.co.selraria.order.core.fcm

/** type 별 호출 대상. */
interface PushTargets {
    suspend fun sync()

    /**
     * `type: sync` 용 갱신.
     * 디폴트는 [sync] 를 재사용한다.
     */
    suspend fun syncDeferred() {
        // By default a sync push behaves exactly like the sync half of a command push. Override
        // this to handle it differently.
        sync()
    }

    suspend fun commands()

    suspend fun content()

    suspend fun inquiries()

    suspend fun appUpdate()

    /**
     * `type: order_status_changed` 처리.
     * [prepMinutes] 는 data 의 `estimatedPrepMinutes` 를 Int 로 파싱한 값이며, 누락이나
     * 파싱 실패면 null 이다.
     */
    suspend fun orders(
        status: String?,
        orderNumber: String?,
        prepMinutes: Int?,
    )
}
