/*
 * Serializable inquiry record whose answer fields decode to null, and answerRead to false, when
 * absent.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required, so decoding fails when any is missing.
 */
@Serializable
data class RoomInquiry(
    val id: String,
    val topic: String,
    val body: String,
    val status: String,
    val answerBody: String? = null,
    val answeredAt: String? = null,
    val answerRead: Boolean = false,
    val createdAt: String,
)
