package kr.co.selraria.order.scratch

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class I7ScratchTest : KioskAppTest() {
    @Test fun scratch() {
        ShadowLog.stream = System.out
        host.launch()
        host.idle(5)
        host.tap("나중에 하기")
        host.idle(5)
        host.tap("룸서비스")
        host.idle(3)
        host.compose.onAllNodesWithText("+")[2].performClick()
        host.compose.onAllNodesWithText("+")[0].performClick()
        host.idle(1)
        println("RS2 " + host.texts())
        host.tap("결제하고 요청")
        host.idle(8)
        println("RS3 " + host.texts())
        println("RSO " + server.dump("roomServiceOrders"))
        println("PI " + server.dump("paymentIntents"))
        host.tap("문의하기")
        host.idle(2)
        host.tap("문의 보내기")
        host.type("   ")
        host.tap("문의 보내기")
        host.idle(2)
        println("I2 " + host.texts())
        println("INQ " + server.dump("inquiries"))
    }
}
