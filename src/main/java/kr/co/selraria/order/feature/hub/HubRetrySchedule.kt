/*
 * Computes the wait before each retry attempt. The first four attempts step up linearly, and later
 * attempts double up to a five-minute cap.
 */
package kr.co.selraria.order.feature.hub

object HubRetrySchedule {

    const val BOOT_ATTEMPTS = 4

    const val FIRST_LONG_DELAY_MS = 30_000L

    const val MAX_DELAY_MS = 300_000L

    /**
     * Attempt 2 waits 9000 ms. Attempt 6 waits 30000 shl 2 = 120000. Attempt 8 would reach 480000
     * and is capped to 300000.
     */
    fun delayMs(attempt: Int): Long {
        require(attempt >= 0)
        return if (attempt < BOOT_ATTEMPTS) {
            3_000L * (attempt + 1)
        } else {
            (FIRST_LONG_DELAY_MS shl (attempt - BOOT_ATTEMPTS).coerceAtMost(8))
                .coerceAtMost(MAX_DELAY_MS)
        }
    }

    fun isLongWait(attempt: Int): Boolean = attempt >= BOOT_ATTEMPTS
}
