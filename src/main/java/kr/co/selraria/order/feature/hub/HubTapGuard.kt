/*
 * Ignores taps that arrive within 600 ms after markClosed. The last close time lives in one
 * volatile field, and NEVER_CLOSED means no tap is ignored.
 */
package kr.co.selraria.order.feature.hub

object HubTapGuard {

    const val WINDOW_MS = 600L

    const val NEVER_CLOSED: Long = Long.MIN_VALUE

    @Volatile
    private var closedAt: Long = NEVER_CLOSED

    fun markClosed(now: Long) {
        closedAt = now
    }

    fun allow(now: Long): Boolean = !shouldIgnore(now, closedAt)

    fun shouldIgnore(now: Long, closedAt: Long, windowMs: Long = WINDOW_MS): Boolean {
        if (closedAt == NEVER_CLOSED) return false
        val dt = now - closedAt
        // If the window closed at 1000, a tap at 1599 is ignored and one at 1600 is allowed. A
        // negative dt is never ignored.
        return dt in 0 until windowMs
    }

    internal fun resetForTest() {
        closedAt = NEVER_CLOSED
    }
}
