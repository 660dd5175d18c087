/*
 * Serializable payload that names only the order whose cancellation is being prepared.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelPrepareRequest(val orderId: String)
