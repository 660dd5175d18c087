/*
 * Fallback key function that gives null for any product passed in.
 */
package kr.co.selraria.order.feature.catalog

internal object ProductItemsDefaultKey : Function1<CatalogProduct, Any?> {
    override operator fun invoke(item: CatalogProduct): Any? = null
}
