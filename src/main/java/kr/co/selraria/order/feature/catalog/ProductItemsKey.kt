/*
 * Makes a per-product key function usable by index by looking up items[index] first.
 */
package kr.co.selraria.order.feature.catalog

internal class ProductItemsKey(
    private val key: ((CatalogProduct) -> Any),
    private val items: List<CatalogProduct>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
