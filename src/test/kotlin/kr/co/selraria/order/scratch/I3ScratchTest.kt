package kr.co.selraria.order.scratch

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class I3ScratchTest : KioskAppTest() {
    @Test fun walk() {
        ShadowLog.stream = System.out
        host.launch()
        host.tap("나중에 하기")
        host.idle(3)
        println("REQ " + server.dump("requests").joinToString("\n"))
        host.tap("Language")
        println("L " + host.texts().filter { "환영" !in it && "조식" !in it })
    }
}
