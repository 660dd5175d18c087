package kr.co.selraria.order.feature.search

/** 검색어 분해 결과 한 자리. [quantity]는 그 자리의 수량(없으면 null). */
data class SearchSegment(val text: String, val quantity: Int?)
