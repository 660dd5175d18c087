/*
 * Key function that returns null for every item it receives.
 */
package kr.co.selraria.order.feature.search

@Suppress("ktlint:standard:function-signature")
internal object HubSearchItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
