package kr.co.selraria.order.feature.cart

/**
 * 묶음 결제 제한의 **클라 정책 판정**. UI 와 무관한 순수 함수 — 장바구니 추가 시점 판정과
 * 결제 전 판정이 같은 함수를 쓴다.
 *
 * 규칙: "B" 매장은 "C" 매장과 함께 묶을 수 없고, "B" 매장은 두 곳 이상 묶을 수 없다.
 */
object BundleRules {

    /** 위반 조합 — 본문 카피 분기용. */
    enum class Violation {
        /** "B" 와 "C" 묶음 금지. */
        B_WITH_C,

        /** "B" 두 곳 이상 금지. */
        MULTIPLE_B,
    }

    /**
     * [roles] = 묶을 매장들의 역할 목록. "B" 와 "C" 가 함께 있으면 [Violation.B_WITH_C],
     * 아니면서 "B" 가 둘 이상이면 [Violation.MULTIPLE_B], 그 밖에는 null(허용).
     */
    fun judge(roles: Collection<String?>): Violation? {
        // Null roles and any value other than exactly "B" or "C" are not counted. An empty
        // collection yields null.
        val b = roles.count { it == "B" }
        val c = roles.count { it == "C" }
        return when {
            // This is checked first, so it wins when both rules apply: [B, B, C] gives B_WITH_C.
            b > 0 && c > 0 -> Violation.B_WITH_C
            b >= 2 -> Violation.MULTIPLE_B
            else -> null
        }
    }

    /**
     * 장바구니 매장 집합 [cartStoreIds] 에 [addingStoreId] 를 더했을 때의 판정. 같은 매장은 집합이라
     * 한 번만 센다. [roleOf] = 매장 → 역할.
     */
    fun judgeAdd(
        cartStoreIds: Set<String>,
        addingStoreId: String,
        roleOf: (String) -> String?,
    ): Violation? = judge((cartStoreIds + addingStoreId).map(roleOf))
}
