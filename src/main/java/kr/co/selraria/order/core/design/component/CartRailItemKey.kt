package kr.co.selraria.order.core.design.component

/** 인덱스의 라인에 [key]를 적용해 지연 목록 항목 키를 만든다. */
class CartRailItemKey(
    private val key: (CartLine) -> Any?,
    private val items: List<CartLine>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
