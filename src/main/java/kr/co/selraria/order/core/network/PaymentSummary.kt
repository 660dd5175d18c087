/*
 * Serializable payment total with taxable, VAT and exempt amounts; card fields and approval number
 * default to null when absent.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSummary(
    val totalAmount: Long,
    val cardCompany: String? = null,
    val cardNumberMasked: String? = null,
    val approvalNo: String? = null,
    val taxableAmount: Long,
    val vatAmount: Long,
    val exemptAmount: Long,
)
