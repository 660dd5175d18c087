package kr.co.selraria.order.core.design

/**
 * 원화 금액 포매터. ₩ 기호 + 3자리 콤마(`%,d`).
 *
 * [t] 를 넘기지 않으면 ko fallback 템플릿을 그대로 쓴다.
 */
object PriceFormat {
    /** ₩ 기호 + 콤마 3자리. `t` 는 (key, fallback) → 템플릿. */
    fun won(
        amount: Long,
        t: (key: String, fallback: String) -> String = { _, fallback -> fallback },
    ): String = String.format(t("kiosk.common.priceFormat", "₩%,d"), amount)

    /**
     * Int amounts are widened and share the Long template. "%,d" uses the default locale's
     * grouping, e.g. 12000 becomes "₩12,000".
     */
    fun won(
        amount: Int,
        t: (key: String, fallback: String) -> String = { _, fallback -> fallback },
    ): String = won(amount.toLong(), t)
}
