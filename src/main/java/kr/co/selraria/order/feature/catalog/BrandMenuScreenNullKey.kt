/*
 * A Brand key or content-type function that returns null for every brand.
 */
package kr.co.selraria.order.feature.catalog

internal object BrandMenuScreenNullKey : (Brand) -> Nothing? {
    override fun invoke(brand: Brand): Nothing? {
        return null
    }
}
