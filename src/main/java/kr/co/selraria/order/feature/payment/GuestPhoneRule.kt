package kr.co.selraria.order.feature.payment

/** 게스트 전화번호 형식 판정. */
object GuestPhoneRule {
    // 국내 번호: 지역/휴대 번호, 안심번호(050N), 4자리 대표번호
    private val DOMESTIC = Regex("^(0\\d{1,2}-\\d{3,4}-\\d{4}|050\\d-\\d{3,4}-\\d{4}|1\\d{3}-\\d{4})$")
    private val SAFE_NUMBER = Regex("^050\\d-\\d{3,4}-\\d{4}$")
    /**
     * This needs a plus sign, a non-zero first digit and 7 to 15 digits in all, e.g.
     * "+821012345678".
     */
    private val E164 = Regex("^\\+[1-9]\\d{6,14}$")

    /**
     * Input is trimmed, but the hyphens are required. "010-1234-5678" matches, while "01012345678"
     * does not.
     */
    fun isDomestic(phone: String): Boolean = DOMESTIC.matches(phone.trim())

    /** 안심번호(050N) 전용 판정 */
    fun isSafeNumber(phone: String): Boolean = SAFE_NUMBER.matches(phone.trim())

    fun isE164(phone: String): Boolean = E164.matches(phone.trim())

    /** 국내 형식 또는 E.164 형식이면 유효. */
    fun isValid(phone: String): Boolean = isDomestic(phone) || isE164(phone)

    /**
     * 결제 시작을 막아야 하는 형식 위반 판정. 개인 번호가 입력돼 있고 형식이 틀릴 때만 true,
     * 빈 값은 막지 않는다.
     */
    fun blocksBeforePayment(kind: GuestPhoneKind, phone: String): Boolean =
        kind == GuestPhoneKind.PERSONAL && phone.isNotBlank() && !isValid(phone)
}
