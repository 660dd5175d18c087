package kr.co.selraria.order.feature.catalog

/**
 * 매장 브랜드 정보.
 *
 * [managesStock] 미지정 시 false.
 */
data class Brand(
    val id: String,
    val nameI18n: Map<String, String>,
    val prepMinutes: Int?,
    val acceptingOrders: Boolean,
    val managesStock: Boolean = false,
    val displayOrder: Int,
    /** 언어별 원산지 안내 (ko 폴백). 빈 맵 기본값. */
    val originNoticeI18n: Map<String, String> = emptyMap(),
    /** 오픈 시각. null 이면 없음. */
    val opensAt: String? = null,
    /** 곧 마감 시각. null 이면 없음. */
    val closingSoonAt: String? = null
) {
    /** 현재 언어의 브랜드 이름. 미지원 시 한국어, 그래도 없으면 id. */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"] ?: id

    /** 현재 언어의 원산지 안내. 미지원 시 한국어, 비어 있으면 null. */
    fun originNotice(lang: String): String? = (originNoticeI18n[lang] ?: originNoticeI18n["ko"])?.ifBlank { null }
}
