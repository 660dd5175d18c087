package kr.co.selraria.order.feature.diagnostics

import android.app.AlarmManager
import android.content.Intent
import android.os.BatteryManager
import kr.co.selraria.order.feature.guard.DeviceAlarm
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScratchI12Test : KioskAppTest() {
    @Test fun look() {
        val am = host.app.getSystemService(AlarmManager::class.java)
        println("ALARMS0 " + shadowOf(am).scheduledAlarms.map { it.operation })
        host.launch()
        host.idle(3)
        println("TEXTS " + host.texts())
        host.tap("나중에 하기")
        host.idle(5)
        println("TEXTS2 " + host.texts())
        println("DIAG " + server.dump("diagnostics"))
        println("REQ " + server.dump("requests").takeLast(30))
        // charger unplug
        host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        host.app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        host.idle(1)
        Thread.sleep(11_500)
        host.idle(2)
        println("ALARM " + DeviceAlarm.activeReasonsSnapshot())
        println("DIAG2 " + server.dump("diagnostics"))
        println("ALARMS " + shadowOf(am).scheduledAlarms.map { it.operation })
    }
}
