/*
 * Renders one lazy-list row: given an index inside a LazyItemScope, it takes that GuestOrder from
 * items and hands it to OrderCard with the shared pickup point text and strings.
 */
package kr.co.selraria.order.feature.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kr.co.selraria.order.core.network.GuestOrder

class OrdersItemContent(
  private val items: List<GuestOrder>,
  private val pickupPointName: String,
  private val pickupPointFloor: String,
  private val pickupPointDescription: String,
  private val t: UiStrings
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // The index must fall within items, or this lookup throws.
    val order = items[index]
    OrderCard(
      order = order,
      pickupPointName = pickupPointName,
      pickupPointFloor = pickupPointFloor,
      pickupPointDescription = pickupPointDescription,
      t = t
    )
  }
}
