package kr.co.selraria.order.core.design

/**
 * 재고 상태를 표시 용어로 정규화한 결과. 어떤 화면에서 그려도 같은 분기로 표시한다.
 */
enum class StockDisplay {
    /** 정상 판매 가능. 뱃지 없음 */
    Available,
    /** 재고 부족 임박 — 구매 가능하나 남은 수량을 노출 */
    Low,
    /** [품절] — 구매 불가. 담기/추가 금지 */
    SoldOut,
    /**
     * [주문 마감] — 매장이 주문을 받지 않는 상태.
     * 품절(SoldOut)과 구분되는 상태.
     */
    StoreClosed,
}
