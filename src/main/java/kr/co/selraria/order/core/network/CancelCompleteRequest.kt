/*
 * Serializable payload completing an order cancellation; the raw request and response travel as
 * strings, and the reason may be omitted.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelCompleteRequest(
    val orderId: String,
    val trid: String,
    val rawRequest: String,
    val rawResponse: String,
    val reason: String? = null,
)
