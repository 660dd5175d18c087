/*
 * Display states of a search result row, chosen per hit.
 */
package kr.co.selraria.order.feature.search

internal enum class RowState { Addable, Added, Adult, SoldOut, Closed }
