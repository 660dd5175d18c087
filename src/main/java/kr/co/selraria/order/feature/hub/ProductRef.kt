/*
 * Holds a store id with an optional categoryL1Id value.
 */
package kr.co.selraria.order.feature.hub

data class ProductRef(
    val storeId: String,
    val categoryL1Id: String?,
)
