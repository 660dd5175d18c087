/*
 * Turns a per-Brand key function into a lookup by index into items.
 */
package kr.co.selraria.order.feature.catalog

internal class BrandMenuScreenKeyAt(
    private val key: (Brand) -> Any?,
    private val items: List<Brand>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
