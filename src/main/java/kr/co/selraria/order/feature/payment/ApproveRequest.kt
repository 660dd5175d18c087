/*
 * Holds the transaction id and amount breakdown for a payment approval request.
 */
package kr.co.selraria.order.feature.payment

data class ApproveRequest(
    val trid: String,
    val totalAmount: Long,
    val vat: Long,
    val supplyAmount: Long,
    val taxFreeAmount: Long,
)
