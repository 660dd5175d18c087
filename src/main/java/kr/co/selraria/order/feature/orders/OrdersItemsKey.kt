/*
 * Maps an index to the non-null key that key returns for the GuestOrder at that position in items.
 */
package kr.co.selraria.order.feature.orders

import kr.co.selraria.order.core.network.GuestOrder

class OrdersItemsKey(
  private val key: (item: GuestOrder) -> (Any),
  private val items: List<GuestOrder>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
