/*
 * Serializable wrapper that carries a list of ActivityEventDto items in one events field.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ActivityEventBatch(val events: List<ActivityEventDto>)
