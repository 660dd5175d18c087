package kr.co.selraria.order.feature.diagnostics

import android.content.Context

/**
 * 크래시 보고 전송 예산. 다운과 재시작이 반복돼도 서버로 보내는 블록 수를 하루(24시간 창)
 * [MAX_CHUNKS_PER_DAY]개로 묶는다. 프로세스가 바뀌어도 이어지도록 SharedPreferences에 둔다.
 */
object CrashReportBudget {
    const val MAX_CHUNKS_PER_DAY = 40
    const val WINDOW_MS = 24L * 60 * 60 * 1000

    private const val PREFS = "eva_crash_budget"
    private const val K_START = "window_start"
    private const val K_USED = "used"

    /** [n]블록을 보내도 되면 예산에서 빼고 true. 모자라면 false. 기록에 실패하면 보내지 않는다. */
    @Synchronized
    fun allowChunks(ctx: Context, n: Int, now: Long = System.currentTimeMillis()): Boolean = try {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var start = p.getLong(K_START, 0L)
        var used = p.getInt(K_USED, 0)
        // A new window starts after 24 h, or when the clock went back before the window start.
        if (start <= 0L || now < start || now - start >= WINDOW_MS) {
            start = now
            used = 0
        }
        // A zero or negative request is always allowed and leaves the stored budget untouched,
        // even when a new window was just computed.
        if (n <= 0) true
        else if (used + n > MAX_CHUNKS_PER_DAY) false
        else p.edit().putLong(K_START, start).putInt(K_USED, used + n).commit()
    } catch (t: Throwable) {
        false
    }
}
