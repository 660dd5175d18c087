package kr.co.selraria.order.scratch

import android.app.UiModeManager
import android.os.Looper
import androidx.core.view.WindowInsetsControllerCompat
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class I4ScratchTest : KioskAppTest() {
    fun fast(seconds: Int) = repeat(seconds) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        host.compose.mainClock.advanceTimeBy(1000)
    }
    fun zoneFor(hour: Int): TimeZone {
        val utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour
        var off = hour - utcHour
        if (off > 12) off -= 24
        if (off < -11) off += 24
        return TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(off))
    }
    fun theme(): String {
        var light = false
        host.scenario.onActivity { light = WindowInsetsControllerCompat(it.window, it.window.decorView).isAppearanceLightStatusBars }
        val night = host.app.getSystemService(UiModeManager::class.java)!!.nightMode
        return "lightBars=$light night=$night"
    }
    @Test fun scratch() {
        ShadowLog.stream = System.out
        TimeZone.setDefault(zoneFor(12))
        host.launch()
        host.idle(5)
        host.tap("나중에 하기")
        println("TH1 " + theme())
        TimeZone.setDefault(zoneFor(22))
        val t0 = System.currentTimeMillis()
        fast(61); host.idle(1)
        println("TH2 " + theme() + " took " + (System.currentTimeMillis() - t0))
        host.scenario.close()
        val port = server.port
        server.stop()
        host.launch()
        host.idle(3)
        host.tap("나중에 하기")
        println("O1 " + host.texts().filter { "편의점" in it || "스토어" in it })
        fast(40)
        server.upsert("tiles", """{"id":"tile-store","titleI18n":{"ko":"새 스토어","en":"New Store"}}""")
        server.start(port)
        host.push(mapOf("type" to "inquiry_answered"))
        host.idle(3)
        println("O2 " + host.texts().filter { "편의점" in it || "스토어" in it })
    }
}
