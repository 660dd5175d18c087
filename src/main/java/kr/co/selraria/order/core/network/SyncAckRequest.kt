/*
 * Serializable payload pairing a sync type string with per-key Long versions.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing versions field falls back to an empty map.
 */
@Serializable
data class SyncAckRequest(
    val syncType: String,
    val versions: Map<String, Long> = emptyMap()
)
