/*
 * Describes one selectable language: its code, native name and optional flag emoji.
 */
package kr.co.selraria.order.feature.hub

data class LanguageOption(
    val code: String,
    val nativeName: String,
    val flagEmoji: String? = null,
)
