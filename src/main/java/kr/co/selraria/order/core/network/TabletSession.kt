package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Only tabletId and siteId are required when decoding, and a payload missing either fails. Any
 * omitted field takes its default, so an absent isKioskLocked decodes as true, locking the kiosk.
 */
@Serializable
public data class TabletSession(
    public val tabletId: String,
    public val siteId: String,
    public val roomId: String? = null,
    public val isKioskLocked: Boolean = true,
    public val ksnetTerminalId: String? = null,
    public val siteName: String? = null,
    public val roomNumber: String? = null,
    // 다국어 (옵션)
    public val siteNameI18n: Map<String, String>? = null,
    public val roomNameI18n: Map<String, String>? = null,
    // 배달 기본요금 + 가산요금 정책 존재 여부.
    public val deliveryBaseFee: Long? = null,
    public val deliveryHasSurcharge: Boolean = false,
    // 매장 로고 URL. 라이트/다크 테마 분리.
    public val logoUrl: String? = null,
    public val logoDarkUrl: String? = null,
    // 고객 안내 전화.
    public val guestFacingPhone: String? = null,
    // 편의점 픽업.
    public val convenienceStoreId: String? = null,
    // 픽업포인트 분류.
    public val pickupPolicy: String? = null,
    public val pickupPointName: String? = null,
    public val pickupPointFloor: String? = null,
    public val pickupPointDescription: String? = null,
)
