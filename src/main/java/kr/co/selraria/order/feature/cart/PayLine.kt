/*
 * One display row of a PayGroup, built per cart item by PayGrouping.
 */
package kr.co.selraria.order.feature.cart

data class PayLine(
    val lineKey: String,
    val name: String,
    val optionSummary: String?,
    val quantity: Int,
    val lineTotal: Long,
    val imageUrl: String?,
)
