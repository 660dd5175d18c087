/*
 * Stores the hub tile list as JSON through injected read and write functions, so the caller
 * decides where it is kept. Saving an empty list does nothing, and any read or write failure is
 * swallowed.
 */
package kr.co.selraria.order.feature.hub

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kr.co.selraria.order.core.network.HubTile

class HubTileCache(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
) {
    /**
     * Extra fields in the stored text are skipped instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val ser = ListSerializer(HubTile.serializer())

    fun save(tiles: List<HubTile>) {
        if (tiles.isEmpty()) return
        runCatching { write(json.encodeToString(ser, tiles)) }
    }

    fun load(): List<HubTile> = runCatching {
        // Null, blank or undecodable text all produce an empty list.
        val raw = read()?.takeIf { it.isNotBlank() } ?: return@runCatching null
        json.decodeFromString(ser, raw)
    }.getOrNull() ?: emptyList()

    fun clear() {
        // Passes null to the write function to clear the stored value.
        runCatching { write(null) }
    }

    companion object {
        const val PREFS = "nuru_hub_cache"
        const val KEY = "tiles_json"
    }
}
