package kr.co.selraria.order.feature.search

// 인덱스 위치의 항목에 key 함수를 적용한다.
internal class HubSearchItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
