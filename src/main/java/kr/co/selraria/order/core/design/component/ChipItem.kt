package kr.co.selraria.order.core.design.component

/**
 * Value type for one chip: [id] is what onSelect receives, [label] is the text shown.
 */
data class ChipItem(val id: String, val label: String)
