package kr.co.selraria.order.feature.guard

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertTrue
import org.junit.Test

/** One app test per class: DeviceGuard registers its receivers on the first app of the JVM. */
class DeviceGuardTest : KioskAppTest() {
    /** The guard's policy with its real rules and prefs, outside quiet hours whatever the clock says. */
    private fun daytimePolicy() {
        // Separate prefs, so the app's own guard state is left alone.
        val prefs = host.app.getSharedPreferences("guard-test", 0)
        val store = object : GuardAlarmPolicy.Store {
            override fun getLong(key: String, default: Long) = prefs.getLong(key, default)
            override fun putLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }
            override fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
            override fun putBoolean(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
        }
        // Replaces the static policy through reflection. Otherwise the outcome would depend on the
        // hour the test runs.
        DeviceGuard::class.java.getDeclaredField("policy").apply { isAccessible = true }
            .set(null, GuardAlarmPolicy(store, isQuiet = { _, _ -> false }))
    }

    @Test fun unpluggingTheChargerRaisesTheAlarmAndReportsTheEvent() {
        host.launch()
        host.tap("나중에 하기")
        daytimePolicy()
        host.setPlugged(false)
        // Real time, not looper time, must pass for the plug-back wait.
        Thread.sleep(10_000) // the guard waits 10 s for the plug to come back
        // Polls up to 30 idle seconds for the alarm to register.
        for (i in 1..30) { host.idle(1); if (DeviceAlarm.activeReasonsSnapshot().isNotEmpty()) break }

        assertTrue(DeviceAlarm.activeReasonsSnapshot().toString(), DeviceGuard.REASON_CHARGE in DeviceAlarm.activeReasonsSnapshot())
        val sent = server.dump("diagnostics").map { it.toString() }
        assertTrue(sent.toString(), sent.any { "\"POWER event\"" in it && "power:disconnected" in it && "plug_out" in it })
    }
}
