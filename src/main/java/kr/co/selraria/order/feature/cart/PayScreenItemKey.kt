/*
 * Maps an index to key(items[index]); index 2 gives key(items[2]).
 */
package kr.co.selraria.order.feature.cart

class PayScreenItemKey(
    private val key: Function1<PayGroup, Any?>,
    private val items: List<PayGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])

}
