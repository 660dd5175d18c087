/*
 * A chosen option, priced, with per-language names.
 */
package kr.co.selraria.order.feature.cart

data class SelectedOption(
    val optionGroupId: String,
    val optionId: String,
    val nameI18n: Map<String, String>,
    val price: Long,
) {
    /**
     * Falls back to the "ko" name, then to optionId.
     */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"] ?: optionId
}
