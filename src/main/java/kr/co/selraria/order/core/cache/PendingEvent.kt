package kr.co.selraria.order.core.cache

/**
 * 서버 전송 대기 이벤트 큐 한 건.
 */
data class PendingEvent(
    val id: String,
    val payloadJson: String,
    val createdAt: Long,
)
