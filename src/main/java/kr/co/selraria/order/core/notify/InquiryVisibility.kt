package kr.co.selraria.order.core.notify

import java.time.Instant
import java.time.OffsetDateTime
import kr.co.selraria.order.core.network.RoomInquiry

/**
 * 키오스크에 보여 줄 문의 범위 — 객실 손님이 바뀌므로 만든 지 [WINDOW_MS] 안의 문의만 보인다.
 * 시각이 흐르면 결과가 달라지므로 호출부가 주기적으로(1분) 다시 거른다.
 * createdAt 을 해석할 수 없는 문의는 숨기지 않는다.
 */
object InquiryVisibility {
    /**
     * 24 h = 86,400,000 ms.
     */
    const val WINDOW_MS = 24 * 60 * 60 * 1_000L

    fun visible(list: List<RoomInquiry>, nowMs: Long = System.currentTimeMillis()): List<RoomInquiry> =
        list.filter { i ->
            val created = parse(i.createdAt) ?: return@filter true
            // A createdAt in the future gives a negative difference, so that inquiry stays
            // visible.
            nowMs - created < WINDOW_MS
        }

    /** ISO-8601 → epoch ms. 해석 실패면 null. */
    private fun parse(iso: String): Long? =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
}
