/*
 * Serializable request body that carries a store ID and cart items for validation, with an order
 * method and an optional consent version.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Properties still at their default values are left out of the encoded JSON unless the Json
 * instance enables encodeDefaults.
 */
@Serializable
data class CartValidateRequest(
    val storeId: String,
    val items: List<CartValidateItem>,
    /** 기본은 pickup */
    val orderMethod: String = "pickup",
    /** 옵셔널 전송 */
    val privacyConsentVersion: String? = null,
)
