/*
 * Holds one ad's impression count and reporting period for sending.
 */
package kr.co.selraria.order.feature.idlead

data class AdImpressionItem(
    val adId: String,
    val count: Int,
    val periodStart: String,
    val periodEnd: String,
)
