package kr.co.selraria.order.feature.payment

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * An order the server refuses after the card was approved is kept on the tablet and sent again when the
 * network comes back and when the kiosk falls idle (own class: the network watcher binds to the first app of the JVM).
 */
class PendingOrderTest : KioskAppTest() {
    private fun orders() = server.dump("orders").map { it.jsonObject }

    private fun payRefused() {
        // Closed intake makes the server refuse the order after the card is approved.
        server.orderIntakeOpen = false
        host.addFromConvenienceStore("신라면")
        host.tap("주문하기")
        host.enterPhone()
        host.tap("동의하기")
        host.waitFor("주문을 마치지 못했습니다")
        assertTrue(host.texts().toString(), host.shows("결제는 승인되었지만 주문 접수를 확인하지 못했습니다"))
        // Reopened so the later resends are accepted.
        server.orderIntakeOpen = true
    }

    private fun waitForOrders(n: Int) {
        // Up to 30 rounds of half a second real time plus a device second.
        repeat(30) { if (orders().size < n) { Thread.sleep(500); host.idle(1) } }
        assertEquals(n, orders().size)
    }

    @Test fun aRefusedOrderIsSentAgainOnReconnectAndOnIdle() {
        host.startOnHub()
        payRefused()
        assertEquals(0, orders().size)
        // Going offline and back gives the watcher a reconnect to act on.
        host.setOnline(false)
        host.idle(1)
        host.setOnline(true)
        waitForOrders(1)
        assertEquals("captured", orders()[0]["payment"]!!.jsonObject["status"]!!.jsonPrimitive.content)

        host.tap("허브로")
        payRefused()
        // 95 s of device time lets the kiosk fall idle, which sends the kept order again.
        host.idle(95)
        waitForOrders(2)
    }
}
