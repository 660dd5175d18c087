/*
 * Renders one column of hub tiles, chosen by the index the lazy list passes in. Each tile goes to
 * HubTileCard with a translated coming-soon label, its badge text from computedBadges and a click
 * handler that checks hubTapAllowed first.
 */
package kr.co.selraria.order.feature.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kr.co.selraria.order.core.network.HubTile

// 허브 타일 열 하나: 폭은 `unit`, 높이는 가득 채우고 타일들이 높이를 같은 비율로 나눈다.
// 타일이 하나뿐이면 빈 칸을 하나 더 둬서 타일이 절반 높이만 차지하게 한다.
internal class HubScreenTileColumn(
    private val columns: List<List<HubTile>>,
    private val unit: Dp,
    private val lang: String,
    private val t: (String, String) -> String,
    private val computedBadges: Map<String, String>,
    private val onTileClick: (HubTile) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, idx: Int) {
        // idx must be a valid index into columns. An empty inner list renders an empty column with
        // no filler.
        val rowTiles: List<HubTile> = columns[idx]
        // Weights share the height left after the 16.dp gaps. With a 400.dp column and two tiles,
        // each tile gets (400 − 16) / 2 = 192.dp.
        Column(
            modifier = Modifier.width(unit).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            for (tile in rowTiles) {
                Box(Modifier.weight(1f)) {
                    // t is given the key plus the English fallback text, and it is called again
                    // for every tile in the loop.
                    val comingSoonLabel = t("kiosk.hub.comingSoon", "COMING SOON")
                    // A tile whose tileKey has no entry in computedBadges gets a null badge.
                    val badge = computedBadges[tile.tileKey]
                    // Keyed on the callback and the tile, so the guarded lambda stays the same
                    // across recompositions.
                    val onClick = remember(onTileClick, tile) {
                        {
                            // hubTapAllowed is checked at tap time, not at composition, so a tap
                            // made while it returns false is dropped.
                            if (hubTapAllowed()) {
                                onTileClick(tile)
                            }
                        }
                    }
                    HubTileCard(tile, lang, unit, comingSoonLabel, badge, onClick)
                }
            }
            if (rowTiles.size == 1) {
                // The filler takes the same share as the tile. In a 400.dp column, the single tile
                // gets 192.dp.
                Box(Modifier.weight(1f))
            }
        }
    }
}
