package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 지원 언어 한 건 (languages 응답). flagEmoji 는 없을 수 있다. */
@Serializable
data class LanguageDto(
    val code: String,
    val nativeName: String,
    val flagEmoji: String? = null,
)
