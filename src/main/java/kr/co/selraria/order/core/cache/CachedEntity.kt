/*
 * One table for every entity type: each row is keyed by type plus id and holds raw json.
 */
package kr.co.selraria.order.core.cache

import androidx.room.Entity

@Entity(tableName = "cached_entity", primaryKeys = ["entityType", "entityId"])
data class CachedEntity(
    val entityType: String,
    val entityId: String,
    val json: String,
    val updatedAt: Long,
)
