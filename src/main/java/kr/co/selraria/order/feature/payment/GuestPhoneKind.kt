package kr.co.selraria.order.feature.payment

/** 결제손님 전화번호 종류. wire = 전송용 문자열 */
enum class GuestPhoneKind(val wire: String) {
    /**
     * The wire strings are what gets transmitted. Enum names can change, but these strings cannot.
     */
    PERSONAL("personal"),
    FACILITY("facility"),
}
