/*
 * Ignores whatever item it is given and always returns null.
 */
package kr.co.selraria.order.feature.cart

object PayScreenItemNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null

}
