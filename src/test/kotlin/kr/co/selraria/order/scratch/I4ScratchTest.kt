package kr.co.selraria.order.scratch

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class I4ScratchTest : KioskAppTest() {
    @Test fun scratch() {
        ShadowLog.stream = System.out
        host.launch()
        host.idle(5)
        println("T1 " + host.texts())
        host.tap("나중에 하기")
        host.idle(5)
        println("T2 " + host.texts())
        println("REQ " + server.dump("requests"))
    }
}
