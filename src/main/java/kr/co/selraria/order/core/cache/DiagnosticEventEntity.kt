/*
 * Diagnostic event row stored as JSON until CacheDao reads and deletes it by id.
 */
package kr.co.selraria.order.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diagnostic_event")
data class DiagnosticEventEntity(
    @PrimaryKey val id: String,
    val payloadJson: String,
    val createdAt: Long,
)
