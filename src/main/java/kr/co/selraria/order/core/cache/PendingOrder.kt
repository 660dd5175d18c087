package kr.co.selraria.order.core.cache

/**
 * 재전송 대기 주문 한 건. orderRequestJson 은 주문 요청 본문, attempts 는 전송 시도 횟수.
 */
data class PendingOrder(
    val trid: String,
    val orderRequestJson: String,
    val createdAt: Long,
    val attempts: Int,
)
