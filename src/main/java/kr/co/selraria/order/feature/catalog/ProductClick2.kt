/*
 * Passes the product captured at construction to onProductClick each time it is invoked.
 */
package kr.co.selraria.order.feature.catalog

internal class ProductClick2(
    private val onProductClick: ((CatalogProduct) -> Unit),
    private val product: CatalogProduct,
) : Function0<Unit> {
    override operator fun invoke(): Unit = onProductClick.invoke(product)
}
