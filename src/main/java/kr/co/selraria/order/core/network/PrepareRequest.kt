/*
 * Serializable request body that holds a single amount as a Long.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PrepareRequest(
    val amount: Long,
)
