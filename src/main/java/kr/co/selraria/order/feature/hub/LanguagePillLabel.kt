/*
 * Holds the fixed English text and content description for the language pill.
 */
package kr.co.selraria.order.feature.hub

object LanguagePillLabel {
    const val TEXT: String = "Language"
    const val CONTENT_DESCRIPTION: String = "Language"
}
