/*
 * Serializable record of one hub tile's localized text, image, category, status and sort order.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, tileKey and status; absent fields take their defaults.
 */
@Serializable
data class HubTile(
    val id: String,
    val tileKey: String,
    val titleI18n: Map<String, String> = emptyMap(),
    val subtitleI18n: Map<String, String>? = null,
    val badgeI18n: Map<String, String>? = null,
    val badgeTone: String = "neutral",
    val imageUrl: String? = null,
    val categoryL1Id: String? = null,
    val status: String,
    val sortOrder: Int = 0,
)
