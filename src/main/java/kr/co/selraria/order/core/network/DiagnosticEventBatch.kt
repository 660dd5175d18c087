/*
 * Serializable wrapper that sends a list of diagnostic event DTOs as one batch.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticEventBatch(val events: List<DiagnosticEventDto>)
