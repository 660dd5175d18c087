/*
 * Zero-argument handler that sends its fixed product to onProductClick on every call.
 */
package kr.co.selraria.order.feature.catalog

internal class ProductClick3(
    private val onProductClick: ((CatalogProduct) -> Unit),
    private val product: CatalogProduct,
) : Function0<Unit> {
    override operator fun invoke(): Unit = onProductClick.invoke(product)
}
