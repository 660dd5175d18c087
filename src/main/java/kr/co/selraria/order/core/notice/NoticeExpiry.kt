package kr.co.selraria.order.core.notice

import java.time.Instant
import java.time.OffsetDateTime
import kr.co.selraria.order.core.network.SiteNotice

/**
 * 자동 만료: 각 공지의 대상 기간 `endAt`(ISO-8601 → epoch)이
 * 지나면 목록에서 숨긴다.
 *
 * 순수 함수 — `nowMs` 주입으로 테스트 결정적. `endAt` 없으면(null·빈값) 영구 표시.
 */
object NoticeExpiry {

    /** ISO-8601 → epoch ms. 형식 불일치/null 이면 null(영구 표시). */
    fun parse(iso: String?): Long? {
        // A null or blank endAt means no expiry, so the notice stays visible forever.
        if (iso.isNullOrBlank()) return null
        // If Instant.parse rejects the text, OffsetDateTime is tried next. Text that neither
        // accepts gives null, and that notice never expires.
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
    }

    /** now 기준 만료(endAt ≤ now) 되지 않은 공지만 남긴다. */
    fun active(list: List<SiteNotice>, nowMs: Long): List<SiteNotice> =
        list.filter { val e = parse(it.endAt); e == null || nowMs < e }

    /**
     * 다음 만료 예정 epoch ms — now 이후인 endAt 중 가장 이른 것. 만료 타이머([NoticeRefresher]
     * .watchExpiry)가 그 시각까지 잠들었다가 깨어나 refilter 하도록 한다. 만료 예정이 없으면 null.
     */
    fun nextExpiryMs(list: List<SiteNotice>, nowMs: Long): Long? =
        list.mapNotNull { parse(it.endAt) }.filter { it > nowMs }.minOrNull()
}
