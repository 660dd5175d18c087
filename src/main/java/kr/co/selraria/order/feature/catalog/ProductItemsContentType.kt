/*
 * Turns a per-product content type function into an index lookup: the index selects items[index]
 * before the call.
 */
package kr.co.selraria.order.feature.catalog

internal class ProductItemsContentType(
    private val contentType: ((CatalogProduct) -> Any?),
    private val items: List<CatalogProduct>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
