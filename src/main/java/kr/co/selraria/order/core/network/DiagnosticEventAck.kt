/*
 * Serializable acknowledgement with accepted and dropped counts; both are nullable and default to
 * null when absent.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticEventAck(
    val accepted: Int? = null,
    val dropped: Int? = null,
)
