/*
 * Pairs one ticker message string with its fromHq flag.
 */
package kr.co.selraria.order.core.design.component

/**
 * As a data class, two items are equal only when both message and fromHq match.
 */
data class TickerItem(val message: String, val fromHq: Boolean)
