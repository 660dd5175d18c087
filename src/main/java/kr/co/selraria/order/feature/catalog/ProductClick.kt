/*
 * Click handler with no arguments that passes its stored product to onProductClick.
 */
package kr.co.selraria.order.feature.catalog

internal class ProductClick(
    private val onProductClick: ((CatalogProduct) -> Unit),
    private val product: CatalogProduct,
) : Function0<Unit> {
    override operator fun invoke(): Unit = onProductClick.invoke(product)
}
