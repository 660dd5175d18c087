package kr.co.selraria.order.feature.inquiry

import java.util.Locale

/**
 * Decides whether a keyboard confirm key is safe to treat as an explicit "send" for a text field.
 * On a conversion IME (Japanese/Chinese) the same key may only commit the pending candidate, so a
 * field must not act on it directly there. This is purely a function of the IME language.
 *
 * Used for the product-search field ([searchActionFromKeyboard]) and the inquiry body field
 * ([inquirySendFromKeyboard]).
 */
object ImeComposition {

    /**
     * True when the IME converts a composition before committing — Japanese and Chinese — i.e. where
     * a confirm key may commit rather than send. False for every other language. Matches on the
     * language prefix, so "ja-JP" and "zh-CN"/"zh-Hans" resolve as well.
     */
    fun usesConversion(lang: String?): Boolean {
        // Null or blank input becomes an empty string, which matches neither prefix, so an unknown
        // language counts as non-converting and confirm sends.
        val prefix = lang?.trim()?.lowercase().orEmpty()
        // Prefix match, so "ja-JP", "zh-TW" and "zh-Hant" all count as converting, and voice or a
        // closed IME are then the only immediate search paths.
        return prefix.startsWith("ja") || prefix.startsWith("zh")
    }

    /** Whether a keyboard confirm in the inquiry body field may act as send right away. */
    fun inquirySendFromKeyboard(lang: String?): Boolean = !usesConversion(lang)

    /** Whether a search field may fire its search off the keyboard's confirm key right away. */
    fun searchActionFromKeyboard(lang: String?): Boolean = !usesConversion(lang)

    /**
     * Whether a search should fire right now: always for voice input, and otherwise when the
     * keyboard's confirm key is unambiguous for [lang] or the IME is closed.
     */
    fun logSearchNow(lang: String?, viaVoice: Boolean, imeOpen: Boolean): Boolean =
        viaVoice || searchActionFromKeyboard(lang) || !imeOpen

    /** Inquiry-writing mode: the inquiry text field is focused and the IME is open. */
    fun inquiryWritingMode(bodyFocused: Boolean, imeOpen: Boolean): Boolean = bodyFocused && imeOpen
}
