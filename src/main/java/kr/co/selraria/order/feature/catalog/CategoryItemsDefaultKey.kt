/*
 * Default key function that returns null for every category given.
 */
package kr.co.selraria.order.feature.catalog

internal object CategoryItemsDefaultKey : Function1<Category, Any?> {
    override operator fun invoke(item: Category): Any? = null
}
