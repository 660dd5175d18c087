package kr.co.selraria.order.feature.cart

/**
 * 일회용 수저 질문의 노출·전송 판단 규칙.
 */
object CutleryRules {
    /** 주문 매장 집합이 대상 매장을 하나라도 포함하면 질문 노출. */
    fun asks(cartStoreIds: Set<String>, foodStoreIds: Set<String>): Boolean =
        cartStoreIds.any { it in foodStoreIds }

    /** 질문 대상이면 선택값, 아니면 null. */
    fun wireValue(cartStoreIds: Set<String>, foodStoreIds: Set<String>, wants: Boolean): Boolean? =
        if (asks(cartStoreIds, foodStoreIds)) wants else null

    /** 대상 매장 집합 = kfood 매장 − 직접조달 매장. */
    fun foodStoreIds(
        kfoodStoreIds: Set<String>?,
        directStoreIds: Set<String>,
    ): Set<String> = (kfoodStoreIds ?: emptySet()) - directStoreIds
}
