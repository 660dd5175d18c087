/*
 * Models a guest order with its items and per-store states for serialization.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Only id and status lack defaults, so decoding without either fails.
 */
@Serializable
data class GuestOrder(
    val id: String,
    val orderNumber: String = "",
    val orderMethod: String = "delivery",
    val status: String,
    val totalAmount: Long = 0L,
    val createdAt: String? = null,
    val estimatedPrepMinutes: Int? = null,
    val items: List<GuestOrderItem> = emptyList(),
    val idempotencyKey: String? = null,
    val storeStates: List<GuestOrderStoreState> = emptyList(),
)
