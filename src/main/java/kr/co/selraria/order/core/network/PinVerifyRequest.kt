/*
 * Serializable request body that carries one PIN string for verification.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PinVerifyRequest(
    val pin: String,
)
