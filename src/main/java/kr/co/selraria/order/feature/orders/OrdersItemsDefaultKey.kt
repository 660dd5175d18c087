/*
 * A key function that ignores its argument and returns null for every item.
 */
package kr.co.selraria.order.feature.orders

object OrdersItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
