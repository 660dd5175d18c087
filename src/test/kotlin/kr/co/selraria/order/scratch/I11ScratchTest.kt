package kr.co.selraria.order.scratch

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I11ScratchTest : KioskAppTest() {
    @Test fun others() {
        host.launch(); host.idle(3); host.tap("나중에 하기"); host.idle(2)
        val d = "a1b2c3d4e5f60718"
        for ((type, params) in listOf("pause" to mapOf(), "resume" to mapOf(), "unlock_kiosk" to mapOf(), "lock_kiosk" to mapOf(),
                "force_sync" to mapOf(), "clear_cache" to mapOf(), "set_brightness" to mapOf("level" to "30"), "wake_screen" to mapOf(),
                "van_cancel" to mapOf("orderId" to "nope"), "enable_accessibility" to mapOf<String, String>())) {
            server.queueCommand(d, type, params)
            host.push(mapOf("type" to "command"))
            host.idle(2)
            println("SCR $type -> " + host.texts().takeLast(4))
        }
        server.dump("commands").forEach { println("CMD $it") }
        host.scenario.onActivity { println("BRIGHT " + it.window.attributes.screenBrightness) }
    }
}
