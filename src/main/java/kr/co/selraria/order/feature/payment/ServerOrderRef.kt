package kr.co.selraria.order.feature.payment

/**
 * 결제에 사용한 서버 발급 주문 정보(주문 번호와 총 금액).
 */
data class ServerOrderRef(
    val orderNumber: String,
    val totalAmount: Long,
)
