/*
 * Turns a per-order contentType function into an index lookup, applying it to the GuestOrder at
 * that index in items.
 */
package kr.co.selraria.order.feature.orders

import kr.co.selraria.order.core.network.GuestOrder

class OrdersItemsContentType(
  private val contentType: (item: GuestOrder) -> Any?,
  private val items: List<GuestOrder>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
