package kr.co.selraria.order.feature.hub

/**
 * 준비 중 라인업 카드 데이터.
 *
 * 다국어 전략:
 *  - [nameI18n] / [noteI18n] 둘 다 Map<langCode, String>. getter 에서 `lang` 인자 받아
 *    요청 코드 → `ko` fallback → 빈 문자열 순으로 반환.
 */
data class ComingSoonItem(
    val nameI18n: Map<String, String>,
    val noteI18n: Map<String, String>,
) {
    /** 요청 언어 → ko 폴백 → 빈 문자열. */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"].orEmpty()
    /**
     * An entry that maps the language to an empty string is returned as is; only a missing key
     * falls back to ko.
     */
    fun note(lang: String): String = noteI18n[lang] ?: noteI18n["ko"].orEmpty()
}
