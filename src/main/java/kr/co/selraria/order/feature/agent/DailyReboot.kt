package kr.co.selraria.order.feature.agent

import java.util.Calendar
import java.util.TimeZone

/**
 * 일일 자동 재부팅 판정 — 매일 KST 11:00~11:30 창에서 단말을 하루 1회 재부팅한다. 가드:
 *   1. 재부팅 가능(canReboot)
 *   2. 유휴 ∧ 카트 비어 있음 — 진행 중 주문 보호
 *   3. 하루 1회(lastRebootDay≠오늘)
 * 시각은 단말 기본 TZ와 무관하게 KST 고정.
 */
object DailyReboot {
    /**
     * Fixed to KST, so the window and day key do not move with the device time zone.
     */
    private val KST = TimeZone.getTimeZone("Asia/Seoul")
    const val WINDOW_START_HOUR = 11
    const val WINDOW_END_HOUR = 11
    const val WINDOW_END_MINUTE = 30

    /** KST 11:00~11:30 창 안인가 — 시(11)를 판정한 뒤 분으로 끝 경계를 판정한다. */
    fun isInWindow(nowMillis: Long): Boolean {
        val cal = Calendar.getInstance(KST).apply { timeInMillis = nowMillis }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        // Only hour 11 passes. Together with minute <= 30, the window covers 11:00:00 to 11:30:59
        // inclusive.
        if (hour != WINDOW_START_HOUR) return false
        // 시작과 끝 시가 같으므로 끝 경계는 분으로 정해진다.
        return hour < WINDOW_END_HOUR || minute <= WINDOW_END_MINUTE
    }

    /** 1회 가드 키 — 연*10000+월*100+일. 같은 날(KST)이면 동일. */
    fun dayKey(nowMillis: Long): Int {
        val cal = Calendar.getInstance(KST).apply { timeInMillis = nowMillis }
        // Calendar.MONTH is zero-based, hence the +1. Year Y, month M, day D gives Y*10000 + M*100
        // + D, so keys also order by date.
        return cal.get(Calendar.YEAR) * 10_000 +
            (cal.get(Calendar.MONTH) + 1) * 100 +
            cal.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * 재부팅 판정 — 모두 참일 때만 재부팅:
     * 재부팅 가능 ∧ 유휴 ∧ 카트 비어 있음 ∧ 창 안 ∧ 오늘 미수행(lastRebootDay != 오늘).
     * lastRebootDay=null(기록 없음)은 '미수행'으로 간주해 첫 창에서 1회 허용한다.
     */
    fun shouldReboot(
        nowMillis: Long,
        canReboot: Boolean,
        isIdle: Boolean,
        hasCart: Boolean,
        lastRebootDay: Int?,
    ): Boolean {
        // Cheap guards run before the calendar work in isInWindow and dayKey.
        if (!canReboot) return false
        if (!isIdle || hasCart) return false
        if (!isInWindow(nowMillis)) return false
        val today = dayKey(nowMillis)
        // The once-a-day guard only holds if the caller stores dayKey(now) after rebooting. Any
        // other value never equals today.
        return lastRebootDay == null || lastRebootDay != today
    }
}
