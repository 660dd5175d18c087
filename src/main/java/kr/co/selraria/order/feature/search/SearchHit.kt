package kr.co.selraria.order.feature.search

/**
 * 검색 적중 한 건. [score]는 매칭 점수(높을수록 정확), [quantity]는 해당 자리의 수량(없으면 null).
 */
data class SearchHit(
    val itemId: String,
    val score: Int,
    val quantity: Int?,
)
