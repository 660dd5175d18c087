/*
 * Unlike the add action, this click reports the pick for every product, adult or not, before any
 * gate check happens.
 */
package kr.co.selraria.order.feature.search

import androidx.compose.runtime.MutableState
import kr.co.selraria.order.feature.catalog.AdultGateLauncher
import kr.co.selraria.order.feature.catalog.CatalogProduct

/**
 * 검색 결과 선택을 알린 뒤, 성인 상품이면 AdultGateLauncher의 확인을 거쳐 상세 화면을 연다.
 */
internal class HubSearchGatedAction(
    private val onPicked: (position: Int, storeId: String, goodsId: String, query: String, inputType: String, vocabulary: Collection<String>) -> Unit,
    private val product: CatalogProduct,
    private val vocabulary: Set<String>,
    private val adultGate: AdultGateLauncher,
    private val adultGoodsIds: Set<String>,
    private val hits: MutableState<List<SearchHit>>,
    private val searchedQuery: MutableState<String>,
    private val viaVoice: MutableState<Boolean>,
    private val onOpenDetail: (CatalogProduct) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Gives position 0 when the product is missing from the current hits, and a 1-based
        // position otherwise.
        val index = hits.value.indexOfFirst { it.itemId == product.id }

        onPicked(
            index + 1,
            product.storeId,
            product.id,
            searchedQuery.value,
            if (viaVoice.value) "voice" else "text",
            vocabulary,
        )

        // The boolean tells the gate whether the product is adult goods. onOpenDetail runs only
        // inside the callback given to AdultGateLauncher.run, so when and whether the detail opens
        // is up to the gate.
        adultGate.run(product.id in adultGoodsIds) { onOpenDetail(product) }
    }
}
