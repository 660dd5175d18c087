package kr.co.selraria.order.core.design.component

/** 인덱스의 라인에 [contentType]을 적용해 지연 목록 항목의 콘텐츠 타입을 만든다. */
class CartRailItemContentType(
    private val contentType: (CartLine) -> Any?,
    private val items: List<CartLine>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
