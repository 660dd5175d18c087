package kr.co.selraria.order.feature.catalog

/**
 * 상세(PDP) "담기"가 **실제로 성공한** 경우에만 닫히게 하는 규칙.
 *
 * - 성공 판정 = 차단되지 않았고 **수량이 증가**했을 때.
 * - 닫기 = 성공했고 닫을 대상이 있을 때.
 */
internal object DetailAddClose {

    /** 닫기 지연(ms). */
    const val CLOSE_DELAY_MS = 700L

    /**
     * 이번 담기가 성공인가. 차단([blocked])되었거나 수량이 오르지 않았으면 false.
     */
    fun added(blocked: Boolean, quantityBefore: Int, quantityAfter: Int): Boolean =
        !blocked && quantityAfter > quantityBefore

    /**
     * 성공 후 닫을 것인가. 성공했고 닫을 대상([hasCloseTarget])이 있을 때만 닫는다.
     */
    fun shouldClose(added: Boolean, hasCloseTarget: Boolean): Boolean = added && hasCloseTarget
}
