/*
 * Serializable store state; decoding requires storeId and status, while storeName may be null or
 * absent.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GuestOrderStoreState(
    val storeId: String,
    val storeName: String? = null,
    val status: String,
)
