package kr.co.selraria.order

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kr.co.selraria.order.core.network.SiteNotice

/**
 * Uses the requested language first, then "ko", then the caller's fallback.
 */
private fun pickName(dict: Map<String, String>, lang: String, fallback: String): String =
    dict[lang] ?: dict["ko"] ?: fallback

/** 추가 배달비가 없으면 고정 금액, 있으면 "기본 금액 ~부터". 배달비를 모르면 금액 없이. */
private fun hubSubtitle(baseFee: Long?, hasSurcharge: Boolean, t: (String, String) -> String): String =
    when {
        baseFee == null -> t("kiosk.hub.subtitleNoFee", "객실에서 바로")
        // With a base fee of 3000, "₩%,d" in Locale.KOREA gives "₩3,000", which fills the %s.
        hasSurcharge -> t(
            "kiosk.hub.subtitleFrom", "객실에서 바로 · 배달비 %s부터",
        ).format("₩%,d".format(Locale.KOREA, baseFee))
        else -> t(
            "kiosk.hub.subtitleFlat", "객실에서 바로 · 배달비 %s",
        ).format("₩%,d".format(Locale.KOREA, baseFee))
    }

/**
 * "업데이트 …" 라벨용 — 공지들의 updatedAt 중 가장 최근 값을 시각("a h:mm")으로.
 * updatedAt 이 하나도 없거나 해석에 실패하면 null.
 */
private fun noticesUpdatedLabel(notices: List<SiteNotice>, lang: String): String? {
    // maxOrNull compares the strings as text, so it finds the latest time only when every
    // timestamp uses the same ISO format and offset.
    val latestIso = notices.mapNotNull { it.updatedAt }.maxOrNull() ?: return null
    val ms = runCatching { Instant.parse(latestIso).toEpochMilli() }.getOrNull() ?: return null
    return runCatching {
        // A formatting failure gives null instead of an exception.
        SimpleDateFormat("a h:mm", Locale.forLanguageTag(lang)).format(Date(ms))
    }.getOrNull()
}
