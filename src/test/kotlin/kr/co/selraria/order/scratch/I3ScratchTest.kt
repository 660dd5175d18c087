package kr.co.selraria.order.scratch

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I3ScratchTest : KioskAppTest() {
    @Test fun walk() {
        val id = "feedc0ffee001234"
        host.launch(id)
        println("A " + host.texts())
        server.addTablet(id, null)
        host.tap("등록 확인")
        host.idle(3)
        println("B " + host.texts())
        server.assignRoom(id, "room-1201")
        host.tap("배정 확인")
        host.idle(3)
        println("C " + host.texts())
        host.idle(3)
        println("D " + host.texts())
        println(server.dump("requests").takeLast(30).joinToString("\n"))
    }
}
