package kr.co.selraria.order.feature.catalog

/**
 * 성인상품 게이트의 **순수 판정 규칙**(Compose/안드로이드 무관).
 * "이 글자 입력이 허용인가·비밀번호가 맞는가" 같은 상태 판정만 여기로 뺀다.
 */
object AdultGateRules {
    const val PASSWORD_LENGTH = 4
    /**
     * This must be PASSWORD_LENGTH digits, or passwordMatches can never succeed.
     */
    const val TEMP_PASSWORD = "1234"

    /**
     * Names are lowercased before matching, so an entry containing uppercase letters would never
     * match.
     */
    private val ADULT_GOODS_KEYWORDS = listOf("\uc131\uc778", "\u24f3", "19\uae08", "adult", "\u6210\u4eba", "\u30a2\u30c0\u30eb\u30c8")

    /** 성인 전용 상품 판별 — 이름 중 하나라도 성인 키워드를 포함하면 true(대소문자 무시). */
    fun isAdultGoods(names: Collection<String>): Boolean =
        names.any { name ->
            val lower = name.lowercase()
            ADULT_GOODS_KEYWORDS.any { lower.contains(it) }
        }

    /**
     * 숫자 키패드 입력 한 글자를 반영한 다음 상태. 숫자만, [PASSWORD_LENGTH]자리까지만 받는다.
     */
    fun appendDigit(
        current: String,
        digit: Char,
    ): String =
        if (digit.isDigit() && current.length < PASSWORD_LENGTH) current + digit else current

    /** 입력값이 임시 비밀번호와 일치하는지(길이/숫자 구성 포함). */
    fun passwordMatches(
        input: String,
        expected: String = TEMP_PASSWORD,
    ): Boolean {
        // The length and digit checks run before comparison, so "12a4" or "123" fails even when
        // expected holds the same text.
        if (input.length != PASSWORD_LENGTH) return false
        if (!input.all { it.isDigit() }) return false
        return input == expected
    }
}
