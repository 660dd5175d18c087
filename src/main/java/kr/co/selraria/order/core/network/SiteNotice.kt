package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * 사이트 공지 한 건. 모든 필드에 기본값이 있어 응답에서 빠져도 디코딩된다.
 * endAt 이 없으면 만료 없이 계속 표시한다.
 */
@Serializable
data class SiteNotice(
    val messageI18n: Map<String, String> = emptyMap(),
    val origin: String? = null,
    val updatedAt: String? = null,
    val endAt: String? = null,
)
