/*
 * Binds one product to the view model so that calling it records a view of that product by its
 * store id and product id.
 */
package kr.co.selraria.order

import kr.co.selraria.order.feature.catalog.CatalogProduct

/**
 * 상품 조회를 [RoomOrderViewModel] 에 기록한다.
 */
internal class TrackProductViewAction(private val vm: RoomOrderViewModel, private val product: CatalogProduct) {
    operator fun invoke(): Unit = vm.trackProductView(product.storeId, product.id)
}
