package kr.co.selraria.order.feature.search

/**
 * 검색 대상 한 건 — 상품 이름·브랜드 이름·카테고리 이름과 주류 여부를 [SearchIndex.build]에서 한 타입으로 결합한다.
 */
data class SearchItem(
    val id: String,
    val names: Map<String, String>,
    val storeNames: Map<String, String> = emptyMap(),
    val categoryNames: List<Map<String, String>> = emptyList(),
    /** 주류 여부 — 인덱스 빌드 시 1회 계산해 들고 다닌다. */
    val adultOnly: Boolean = false,
)
