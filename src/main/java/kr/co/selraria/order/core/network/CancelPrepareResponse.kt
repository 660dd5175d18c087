/*
 * Kotlinx-serializable cancel-preparation payload; cancelPassword falls back to empty when the
 * field is absent from input.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelPrepareResponse(
    val trid: String,
    val amount: Long,
    val orgApprovalNo: String,
    val orgApprovalDate: String,
    val cancelPassword: String = "",
)
