package kr.co.selraria.order.feature.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 성인상품 게이트 잠금 상태.
 * 해금은 임시 비밀번호([AdultGateRules.TEMP_PASSWORD]) 확인으로 한다.
 */
object AdultGate {
    /**
     * Compose state, so composables reading unlocked recompose on lock or unlock. Every process
     * starts locked.
     */
    private val unlockedState: MutableState<Boolean> = mutableStateOf(false)

    val unlocked: Boolean get() = unlockedState.value

    /** 이 상품을 지금 가려야 하는지(잠금 && 성인상품). */
    fun hides(adultGoods: Boolean): Boolean = adultGoods && !unlocked

    /** 즉시 잠금. */
    fun lock() {
        unlockedState.value = false
    }

    fun tryUnlock(input: String, expected: String = AdultGateRules.TEMP_PASSWORD): Boolean {
        val ok = AdultGateRules.passwordMatches(input, expected)
        // A failed attempt leaves the current state as it is and never relocks.
        if (ok) unlockedState.value = true
        return ok
    }
}
