package kr.co.selraria.order.feature.idlead

/**
 * 광고 슬라이드. mediaType 은 문자열(기본 "image").
 */
data class AdSlide(
    val adId: String,
    val mediaType: String,
    val contentUrl: String,
    val durationSec: Int,
    val sortOrder: Int,
)
