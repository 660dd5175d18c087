/*
 * Tests the guard's rules on fixed Seoul times: quiet hours, and GuardAlarmPolicy's decisions for
 * the charger and battery alarms. The policy gets an in-memory store plus clock and quiet lambdas
 * that read local vars. Each test therefore moves time and quiet state between calls, and its
 * steps must keep their order.
 */
package kr.co.selraria.order.feature.guard

import kr.co.selraria.order.feature.guard.GuardAlarmPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GuardRulesTest {
    private val kstMidnight = 1_767_193_200_000L // 2026-01-01 00:00 KST
    /**
     * Gives hours and minutes after that midnight in ms. For example, kst(7, 59) is 479 minutes,
     * or 28,740,000 ms, later.
     */
    private fun kst(h: Int, m: Int = 0) = kstMidnight + (h * 60L + m) * 60_000L

    @Test fun quietHoursRunFrom22To08Seoul() {
        // 22:00 is already quiet, and 08:00 no longer is.
        assertFalse(QuietHours.isQuiet(kst(21, 59)))
        assertTrue(QuietHours.isQuiet(kst(22)))
        assertTrue(QuietHours.isQuiet(kst(7, 59)))
        assertFalse(QuietHours.isQuiet(kst(8)))
    }

    private class MapStore : GuardAlarmPolicy.Store {
        val m = HashMap<String, Any>()
        override fun getLong(key: String, default: Long) = m[key] as Long? ?: default
        override fun putLong(key: String, value: Long) { m[key] = value }
        override fun getBoolean(key: String, default: Boolean) = m[key] as Boolean? ?: default
        override fun putBoolean(key: String, value: Boolean) { m[key] = value }
    }

    @Test fun chargerAlarmSkipsPlugBackQuietHoursAndCooldownAndRearmsAfterAStableCharge() {
        var now = kst(12)
        var quiet = true
        val p = GuardAlarmPolicy(MapStore(), clock = { now }, isQuiet = { _, _ -> quiet })
        // A plug that came back is checked before quiet hours are.
        assertEquals(Decision.SKIP_STILL_PLUGGED, p.decideCharge(stillPlugged = true))
        assertEquals(Decision.SKIP_QUIET, p.decideCharge(false))
        quiet = false
        // a night skip does not start the cooldown
        assertEquals(Decision.SOUND, p.decideCharge(false))
        now += 5 * 60_000L
        // Five minutes after the alarm sounded, the cooldown still holds.
        assertEquals(Decision.SKIP_COOLDOWN, p.decideCharge(false))
        // a short plug-in keeps the cooldown, one of 10 min lifts it
        p.onPowerConnected(); now += 60_000L; p.onPowerDisconnected()
        assertEquals(Decision.SKIP_COOLDOWN, p.decideCharge(false))
        // Only a charge that lasts CHARGE_REARM_STABLE_MS re-arms the alarm; the one-minute charge
        // before it did not.
        p.onPowerConnected(); now += GuardAlarmPolicy.CHARGE_REARM_STABLE_MS; p.onPowerDisconnected()
        assertEquals(Decision.SOUND, p.decideCharge(false))
    }

    @Test fun batteryThresholdsSoundOnceUntilTheLevelRecovers() {
        var quiet = false
        val p = GuardAlarmPolicy(MapStore(), clock = { kst(12) }, isQuiet = { _, _ -> quiet })
        // While paused, nothing is announced, and the 50 threshold is announced on the next
        // unpaused reading. 45 is still below 50, so the announcement is not repeated.
        assertEquals(emptyList<String>(), p.onBatteryLevel(40, paused = true))
        assertEquals(listOf("battery50"), p.onBatteryLevel(40, paused = false))
        assertEquals(emptyList<String>(), p.onBatteryLevel(45, false))
        assertEquals(listOf("battery20"), p.onBatteryLevel(15, false))
        // Rising to 60 is the recovery that lets the thresholds sound again.
        assertEquals(emptyList<String>(), p.onBatteryLevel(60, false))
        quiet = true
        assertEquals(emptyList<String>(), p.onBatteryLevel(15, false))
        quiet = false
        // crossed at night: not announced afterwards
        assertEquals(emptyList<String>(), p.onBatteryLevel(15, false))
    }
}
