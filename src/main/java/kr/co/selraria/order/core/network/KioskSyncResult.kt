package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** sync 응답 envelope. */
@Serializable
data class KioskSyncResult(
    val mode: String,
    val entityType: String,
    val rows: List<JsonElement>,
    val tombstones: List<Tombstone>,
    val serverTime: String,
)
