/*
 * Supplies the localized strings for the disposable cutlery card from a fixed table keyed by
 * language tag. The lookup in of tries the exact tag, then the part before the first hyphen, then
 * Korean, so every input returns a Texts.
 */
package kr.co.selraria.order.feature.cart

/**
 * 일회용 수저·포크 안내 문구(ko/en/ja/zh-CN/zh-TW).
 */
object CutleryText {
    data class Texts(
        /** 카드 제목. */
        val title: String,
        /** "no" 버튼. */
        val no: String,
        /** "yes" 버튼. */
        val yes: String,
        /** 보조 문구. */
        val note: String,
    )

    /**
     * Keys are exact tags. For example, "zh-HK" misses, its prefix "zh" is also absent, and the
     * lookup ends at the ko entry.
     */
    private val BY_LANG = mapOf(
        "ko" to Texts(
            title = "일회용 수저·포크",
            no = "안 받기",
            yes = "받기",
            note = "환경을 위해 필요할 때만 받아 주세요",
        ),
        "en" to Texts(
            title = "Disposable cutlery",
            no = "No, thanks",
            yes = "Yes, please",
            note = "Please request only if you need it",
        ),
        "ja" to Texts(
            title = "使い捨てスプーン・フォーク",
            no = "不要",
            yes = "必要",
            note = "環境のため、必要な場合のみお選びください",
        ),
        "zh-CN" to Texts(
            title = "一次性餐具（勺·叉）",
            no = "不需要",
            yes = "需要",
            note = "为了环保，请仅在需要时选择",
        ),
        "zh-TW" to Texts(
            title = "一次性餐具（湯匙·叉子）",
            no = "不需要",
            yes = "需要",
            note = "為了環保，請僅在需要時選擇",
        ),
    )

    /** 언어별 문구 — 없으면 '-' 앞 언어, 그다음 ko로 fallback. */
    fun of(lang: String): Texts = BY_LANG[lang]
        ?: BY_LANG[lang.substringBefore('-')]
        ?: BY_LANG.getValue("ko")

    /**
     * These are the five tags that have their own strings; the other tags resolve only through the
     * fallback.
     */
    val languages: Set<String> get() = BY_LANG.keys
}
