/*
 * Turns a per-Brand contentType function into a lookup by index into items.
 */
package kr.co.selraria.order.feature.catalog

internal class BrandMenuScreenContentTypeAt(
    private val contentType: (Brand) -> Any?,
    private val items: List<Brand>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
