package kr.co.selraria.order.feature.cart

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 일회용 수저 선택의 공유 상태. 기본값은 "no"(false).
 */
@Singleton
class CutleryChoiceStore @Inject constructor() {
    private val _wants = MutableStateFlow(false)
    val wants: StateFlow<Boolean> = _wants

    // 수저 질문 대상 매장 집합. 장바구니 매장 중 하나라도 포함되면 선택값을 같이 보낸다.
    private val _foodStoreIds = MutableStateFlow<Set<String>>(emptySet())
    val foodStoreIds: StateFlow<Set<String>> = _foodStoreIds

    fun set(wants: Boolean) {
        _wants.value = wants
    }

    /**
     * Replaces the whole set; wireValue reads the current set each time it is called.
     */
    fun setFoodStoreIds(ids: Set<String>) {
        _foodStoreIds.value = ids
    }

    /** 질문 비대상이면 null. */
    fun wireValue(cartStoreIds: Set<String>): Boolean? =
        CutleryRules.wireValue(cartStoreIds, _foodStoreIds.value, _wants.value)

    /**
     * Only the choice goes back to false; the food store set is kept.
     */
    fun reset() {
        _wants.value = false
    }
}
