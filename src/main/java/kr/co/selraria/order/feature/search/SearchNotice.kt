package kr.co.selraria.order.feature.search

/**
 * 일회성 검색 안내 메시지. 같은 문구는 [nonce]로 구분하고 [millis]는 표시 시간이다.
 */
data class SearchNotice(val text: String, val nonce: Int, val millis: Long = 3500L)
