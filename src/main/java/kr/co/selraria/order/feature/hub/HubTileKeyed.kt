/*
 * Pairs a tile key with an optional categoryL1Id value.
 */
package kr.co.selraria.order.feature.hub

data class HubTileKeyed(
    val tileKey: String,
    val categoryL1Id: String?,
)
