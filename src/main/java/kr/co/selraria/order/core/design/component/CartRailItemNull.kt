package kr.co.selraria.order.core.design.component

/** 장바구니 항목의 기본 콘텐츠 타입: 항상 null. */
object CartRailItemNull : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
