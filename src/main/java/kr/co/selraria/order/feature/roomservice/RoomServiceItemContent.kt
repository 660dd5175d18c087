/*
 * Draws one room-service item as a padded, full-width card in a lazy list, combining the item at
 * an index with its quantity from a shared id-keyed state map.
 */
package kr.co.selraria.order.feature.roomservice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.co.selraria.order.core.network.RoomServiceItemDto

private class RoomServiceItemContent(
    private val items: List<RoomServiceItemDto>,
    private val quantities: State<Map<String, Int>>,
    private val lang: String,
    private val t: (String, String) -> String,
    private val vm: RoomServiceViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val dto = items[index]
        // Reading the State value here makes the card recompose when the map changes; an id
        // missing from the map counts as quantity 0.
        val quantity = roomServiceScreenQuantities(quantities)[dto.id] ?: 0
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        ) {
            RoomServiceCardBody(dto, lang, t, vm, quantity)
        }
    }
}

/** 수량 맵의 현재 값. */
private fun roomServiceScreenQuantities(quantities: State<Map<String, Int>>): Map<String, Int> = quantities.value
