/*
 * Every field has a default, so missing JSON keys decode as false or null.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PinVerifyResponse(
    val success: Boolean = false,
    val remainingAttempts: Int? = null,
    val lockedUntil: String? = null,
)
