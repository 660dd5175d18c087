/*
 * A catalog category whose name lookup falls back from the requested language to "ko", then empty.
 */
package kr.co.selraria.order.feature.catalog

data class Category(
    val id: String,
    val parentId: String?,
    val level: Int,
    val nameI18n: Map<String, String>,
    val iconUrl: String?,
    val displayOrder: Int,
) {
    fun name(lang: String): String =
        nameI18n[lang] ?: nameI18n["ko"] ?: ""
}
