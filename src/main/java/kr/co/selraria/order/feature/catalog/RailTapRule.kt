package kr.co.selraria.order.feature.catalog

/**
 * 좌측 레일(카테고리·브랜드) 탭 규칙.
 *
 * 레일을 누르면 열려 있던 상품 상세는 닫히고(목록으로 복귀) 누른 항목이 선택된다.
 * 이미 선택된 항목을 다시 눌러도 같은 결과라, 상세를 보다가 레일을 누르면 언제나 목록이 보인다.
 */
internal object RailTapRule {
    /** 탭 뒤에 열려 있을 상품 상세 id — 레일 탭은 상세를 닫으므로 항상 null. */
    @Suppress("UNUSED_PARAMETER")
    fun detailAfterTap(openId: String?, tappedId: String): String? = null

    /** 탭 뒤의 선택 항목 — 누른 항목. */
    @Suppress("UNUSED_PARAMETER")
    fun selectionAfterTap(current: String?, tapped: String): String = tapped
}
