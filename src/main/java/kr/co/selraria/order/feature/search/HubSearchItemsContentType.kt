package kr.co.selraria.order.feature.search

// 인덱스 위치의 항목에 contentType 함수를 적용한다.
internal class HubSearchItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
