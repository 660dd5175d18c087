package kr.co.selraria.order.core.design

import java.time.Instant

/**
 * "N분 전" 류 상대시각 포매터. `nowMillis` 는 호출부에서 주입하고, `t` 는 키별
 * ko fallback 을 받는 i18n 조회 함수다. 시각을 파싱할 수 없으면 null.
 */
object RelativeTime {
    fun label(
        createdAtIso: String?,
        nowMillis: Long,
        t: (key: String, fallback: String) -> String,
    ): String? {
        val ts = parseMillis(createdAtIso) ?: return null
        // Integer division truncates, so 119 seconds counts as 1 minute. A timestamp in the future
        // gives a negative value and shows as just now.
        val min = (nowMillis - ts) / 60_000
        return when {
            min < 1 -> t("kiosk.orders.timeJustNow", "방금 전")
            min < 60 -> String.format(t("kiosk.orders.timeMinutes", "%d분 전"), min)
            // 150 minutes shows "2시간 전"; from 1440 minutes on, it shows days.
            min < 60 * 24 -> String.format(t("kiosk.orders.timeHours", "%d시간 전"), min / 60)
            else -> String.format(t("kiosk.orders.timeDays", "%d일 전"), min / (60 * 24))
        }
    }

    private fun parseMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // Strings that Instant.parse rejects return null instead of throwing.
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
    }
}
