/*
 * Turns a per-category key function into an index-based one, reading items[index].
 */
package kr.co.selraria.order.feature.catalog

internal class CategoryItemsKey(
    private val key: ((Category) -> Any),
    private val items: List<Category>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
