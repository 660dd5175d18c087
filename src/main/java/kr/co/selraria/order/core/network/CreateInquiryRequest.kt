/*
 * Immutable inquiry payload holding topic, body and language strings.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, and all three fields are required.
 */
@Serializable
data class CreateInquiryRequest(
    val topic: String,
    val body: String,
    val lang: String,
)
