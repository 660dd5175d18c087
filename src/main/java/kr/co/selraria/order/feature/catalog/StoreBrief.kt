package kr.co.selraria.order.feature.catalog

/**
 * 매장 브리프. 매장 섹션 헤더([CatalogCell.StoreHeader])에 실리는 매장 요약이며,
 * `originNotice`는 없을 수 있다.
 */
data class StoreBrief(
    val storeId: String,
    val name: String,
    val originNotice: String?,
)
