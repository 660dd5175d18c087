/*
 * Finds a flag emoji for a language code. A non-blank flag from the supplied options wins, and the
 * built-in table is the fallback.
 */
package kr.co.selraria.order.feature.hub

object LanguageFlags {
    private val BUILTIN: Map<String, String> = mapOf(
        "ko" to "\uD83C\uDDF0\uD83C\uDDF7",
        "en" to "\uD83C\uDDFA\uD83C\uDDF8",
        "ja" to "\uD83C\uDDEF\uD83C\uDDF5",
        "zh-cn" to "\uD83C\uDDE8\uD83C\uDDF3",
        "zh-tw" to "\uD83C\uDDF9\uD83C\uDDFC",
    )

    fun forLang(lang: String, languages: List<LanguageOption> = emptyList()): String? {
        languages.firstOrNull { it.code.equals(lang, ignoreCase = true) }
            ?.flagEmoji?.takeIf { it.isNotBlank() }?.let { return it }
        // Only this lookup normalizes the code, so " ZH_TW " finds zh-tw. Unknown codes return
        // null.
        return BUILTIN[lang.trim().lowercase().replace('_', '-')]
    }
}
