/*
 * Serializable record that identifies an entity by its string id alone.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * The only property is entityId, so no other entity fields are carried.
 */
@Serializable
data class Tombstone(val entityId: String)
