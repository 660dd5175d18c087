/*
 * Turns a per-category content type function into an index-based one by looking up items[index].
 */
package kr.co.selraria.order.feature.catalog

internal class CategoryItemsContentType(
    private val contentType: ((Category) -> Any?),
    private val items: List<Category>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
