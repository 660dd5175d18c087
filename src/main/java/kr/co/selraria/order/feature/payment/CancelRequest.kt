package kr.co.selraria.order.feature.payment

// 결제 취소 요청.
data class CancelRequest(
    val trid: String,
    val totalAmount: Long,
    val vat: Long,
    val supplyAmount: Long,
    val taxFreeAmount: Long,
    val orgApprovalNo: String,
    val orgApprovalDate: String, // 원승인일자
    // Operator-entered PIN for the void; empty by default.
    val password: String = "",
)
