/*
 * Decides, in Seoul time, whether a store is open at an instant from its weekly rows, comparing
 * zero-padded HH:mm strings; a row whose close is not after its open runs past midnight.
 */
package kr.co.selraria.order.feature.catalog

import java.time.ZoneId
import java.time.ZonedDateTime

/** 매장 영업시간 판정 — KST 고정, 자정 넘김 영업 지원. */
object StoreHours {
    const val CLOSING_SOON_MINUTES = 30
    private val KST: ZoneId = ZoneId.of("Asia/Seoul")

    fun nowKst(): ZonedDateTime = ZonedDateTime.now(KST)

    data class State(val open: Boolean, val opensAt: String? = null, val closingSoonAt: String? = null)

    /**
     * @param hours 서버 텍스트 형식(요일 0=일). 빈 목록 = 정보 없음(판정 건너뜀) → null.
     */
    fun stateAt(hours: List<WeeklyHour>, now: ZonedDateTime): State? {
        if (hours.isEmpty()) return null
        val local = now.withZoneSameInstant(KST)
        // DayOfWeek runs Monday=1..Sunday=7, so modulo 7 maps Sunday to 0 to match the server
        // rows.
        val day = local.dayOfWeek.value % 7 // 일=0..토=6
        val nowMin = local.hour * 60 + local.minute
        val nowMinS = String.format("%02d:%02d", local.hour, local.minute)

        val prev = hours.firstOrNull { it.dayOfWeek == ((day + 6) % 7) }
        // Yesterday's overnight shift is still running: with Saturday 22:00–02:00, Sunday 01:00
        // gives day 0, prev day 6, and "01:00" < "02:00", so the store is open.
        if (prev != null && prev.closeTime <= prev.openTime && nowMinS < prev.closeTime) {
            return State(open = true, closingSoonAt = closingSoon(nowMin, prev.closeTime))
        }

        val row = hours.firstOrNull { it.dayOfWeek == day } ?: return State(open = false)
        val overnight = row.closeTime <= row.openTime
        if (nowMinS < row.openTime) return State(open = false, opensAt = row.openTime)
        // Once an overnight day has opened, its close lies tomorrow, so no closing-soon time is
        // computed.
        if (overnight) return State(open = true)
        if (nowMinS < row.closeTime) {
            return State(open = true, closingSoonAt = closingSoon(nowMin, row.closeTime))
        }
        return State(open = false)
    }

    private fun closingSoon(nowMin: Int, close: String): String? {
        val (h, m) = close.split(":").map { it.toInt() }
        // Close 22:00 at 21:45 gives 1320 - 1305 = 15, so the close time is returned; at 21:00 it
        // gives 60, so null.
        val remain = h * 60 + m - nowMin
        return if (remain in 1..CLOSING_SOON_MINUTES) close else null
    }
}
