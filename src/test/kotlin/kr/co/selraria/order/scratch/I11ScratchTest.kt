package kr.co.selraria.order.scratch

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I11ScratchTest : KioskAppTest() {
    @Test fun sheet() {
        host.launch(); host.idle(3); host.tap("나중에 하기"); host.idle(2)
        host.longPress(); host.type("2468"); host.tap("확인"); host.idle(1)
        println("S1 " + host.texts().dropWhile { !it.startsWith("키오스크 관리") })
        host.tap("잠금 해제")
        println("S2 " + host.texts().dropWhile { !it.startsWith("키오스크 관리") })
        val n = server.dump("requests").size
        host.tap("동기화"); host.idle(2)
        println("S3 " + server.dump("requests").drop(n))
        host.tap("잠금"); println("S4 " + host.texts().dropWhile { !it.startsWith("키오스크 관리") })
    }
}
