/*
 * Keeps accepted timestamps in a synchronized sliding window and refuses an event once the hourly
 * or daily count reaches its limit.
 */
package kr.co.selraria.order.feature.diagnostics

/** screen_on/off 이벤트 전용 상한. 최근 1시간·24시간 한도를 넘으면 거부한다. */
class PowerEventLimiter(
    private val maxPerHour: Int = MAX_PER_HOUR,
    private val maxPerDay: Int = MAX_PER_DAY,
) {
    private val sent = ArrayDeque<Long>()

    @Synchronized
    fun allow(nowMs: Long): Boolean {
        // Drops future and day-old stamps first; with the defaults, six stamps within the last
        // hour refuse a seventh.
        sent.removeAll { it > nowMs || nowMs - it >= DAY_MS }
        if (sent.size >= maxPerDay) return false
        if (sent.count { nowMs - it < HOUR_MS } >= maxPerHour) return false
        sent.addLast(nowMs)
        return true
    }

    companion object {
        const val MAX_PER_HOUR = 6
        const val MAX_PER_DAY = 48
        const val HOUR_MS = 60L * 60 * 1000
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
