package kr.co.selraria.order.core.fcm

/**
 * FCM data 의 `type` 별로 [PushTargets] 의 알맞은 호출로 라우팅한다.
 * `estimatedPrepMinutes` 는 `order_status_changed` 에서만 읽는다.
 * 알 수 없거나 누락된 type 은 무시한다.
 */
object PushRouter {
    suspend fun route(
        data: Map<String, String>,
        targets: PushTargets,
    ) {
        // A missing "type" key gives null and falls through to else.
        when (data["type"]) {
            "command" -> {
                // The two calls run in order: sync completes before commands starts.
                targets.sync()
                targets.commands()
            }
            "sync" -> targets.syncDeferred()
            "content" -> targets.content()
            "inquiry_answered" -> targets.inquiries()
            "app_update" -> targets.appUpdate()
            "order_status_changed" -> {
                val status = data["status"]
                val orderNumber = data["orderNumber"]
                // "15" becomes 15. Values such as "15.5", "" or "abc" become null rather than
                // throwing.
                val prepMinutes = prepMinutesOf(data)
                targets.orders(status, orderNumber, prepMinutes)
            }
            else -> Unit // 알 수 없는 type — 무시.
        }
    }

    private fun prepMinutesOf(data: Map<String, String>): Int? =
        data["estimatedPrepMinutes"]?.toIntOrNull()
}
