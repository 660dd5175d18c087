package kr.co.selraria.order.feature.inquiry

import androidx.compose.ui.text.intl.LocaleList
import java.util.Locale

/**
 * Maps the UI-language code to the BCP-47 tag the keyboard should be hinted with for a text field
 * (Compose `KeyboardOptions.hintLocales`). Case-insensitive and trimmed; null for unknown codes so an
 * unmapped language never emits a bogus tag.
 */
object ImeLanguage {

    /**
     * Exact match after trimming and lowercasing, so " KO-kr " gives "ko-KR" but any unlisted form
     * yields null.
     */
    fun tagFor(lang: String?): String? = when (lang?.trim()?.lowercase()) {
        "en", "en-us" -> "en-US"
        "ko", "ko-kr" -> "ko-KR"
        "zh", "zh-cn", "zh-hans" -> "zh-CN"
        "zh-tw", "zh-hant" -> "zh-TW"
        "ja", "ja-jp" -> "ja-JP"
        else -> null
    }

    /**
     * The [LocaleList] a field should hint for the UI [lang] ([tagFor] built on the platform).
     * Unknown/null languages and any construction failure give [LocaleList.Empty].
     */
    fun hintFor(lang: String?): LocaleList {
        val tag = tagFor(lang) ?: return LocaleList.Empty
        // A tag the platform rejects degrades to an empty hint instead of throwing.
        return runCatching { LocaleList(tag) }.getOrNull() ?: LocaleList.Empty
    }
}
