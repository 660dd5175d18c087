package kr.co.selraria.order

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The guest jobs beside the menus: the room's orders, room service, inquiries and their answers. */
class OrdersRoomServiceInquiryTest : KioskAppTest() {

    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.content

    private fun inquiry(body: String) = server.dump("inquiries").map { it.jsonObject }.single { it.s("body") == body }

    /** Launches the app and passes the setup notice, leaving the guest on the hub. */
    private fun openHub() {
        host.launch()
        host.idle(4)
        host.tap("나중에 하기")
        host.idle(3)
    }

    @Test fun ordersTileListsTheRoomsEarlierOrdersWithTheirStatus() {
        openHub()
        // Placed after the hub loaded, so only the tile's own load can bring them in.
        val now = Instant.now()
        server.upsert("orders", """{"id":"ord-t1","tabletId":"tab-101","orderNumber":"A-101","orderMethod":"delivery","status":"preparing","totalAmount":13000,"createdAt":"${now.minusSeconds(1800)}","items":[{"productNameSnapshot":"전주 비빔밥","quantity":1}],"storeStates":[]}""")
        server.upsert("orders", """{"id":"ord-t2","tabletId":"tab-101","orderNumber":"A-102","orderMethod":"delivery","status":"delivered","totalAmount":9000,"createdAt":"${now.minusSeconds(7200)}","items":[{"productNameSnapshot":"떡볶이","quantity":2}],"storeStates":[]}""")

        host.tap("주문내역")
        host.idle(2)
        val texts = host.texts()
        // Newest first: number, time since, status badge.
        val first = texts.indexOf("주문번호 A-101")
        val second = texts.indexOf("주문번호 A-102")
        assertTrue(texts.toString(), first in 0 until second)
        assertEquals(listOf("주문번호 A-101", "30분 전", "준비 중"), texts.subList(first, first + 3))
        assertEquals(listOf("주문번호 A-102", "2시간 전", "완료"), texts.subList(second, second + 3))
        assertTrue(texts.containsAll(listOf("전주 비빔밥 × 1", "떡볶이 × 2", "₩13,000", "₩9,000")))
    }

    @Test fun roomServiceRequestsFreeItemsAtOnceAndChargesPricedOnesFirst() {
        openHub()
        host.tap("룸서비스")
        host.idle(2)
        // Two free items (towels, amenity kit): no payment, the stand-in holds the request.
        host.compose.onAllNodesWithText("+")[0].performClick()
        host.compose.onAllNodesWithText("+")[1].performClick()
        host.idle(1)
        assertTrue(host.texts().contains("무료 요청"))
        host.tap("요청하기")
        host.idle(2)
        assertTrue(host.texts().contains("요청이 접수되었습니다"))
        val free = server.dump("roomServiceOrders").last().jsonObject
        assertEquals(
            listOf("rs-towel" to "1", "rs-amenity" to "1"),
            free["items"]!!.jsonArray.map { it.jsonObject.s("itemId") to it.jsonObject.s("quantity") },
        )
        assertEquals("0", free.s("totalAmount"))
        assertFalse(free.containsKey("payment"))

        // A priced item (breakfast) goes through the payment port before the request is made; a second tap
        // while the payment is being prepared charges nothing more.
        host.tap("확인")
        host.tap("룸서비스")
        host.idle(2)
        host.compose.onAllNodesWithText("+")[2].performClick()
        host.idle(1)
        host.tap("결제하고 요청", times = 2)
        host.idle(4)
        assertEquals(1, server.dump("paymentIntents").count { it.jsonObject.s("kind") == "room_service" })
        assertTrue(host.texts().containsAll(listOf("요청이 접수되었습니다", "결제 금액 ₩25,000")))
        val paid = server.dump("roomServiceOrders").last().jsonObject
        assertEquals("25000", paid.s("totalAmount"))
        assertEquals("captured", paid["payment"]!!.jsonObject.s("status"))
        val intent = server.dump("paymentIntents").map { it.jsonObject }.single { it.s("orderId") == paid.s("id") }
        assertEquals("room_service" to "25000", intent.s("kind") to intent.s("amount"))

        // Breakfast withdrawn while the guest pays: the charge stands and the guest is told not to pay again;
        // the next tap records the paid request instead of charging anew.
        host.tap("확인")
        host.tap("룸서비스")
        host.idle(2)
        host.compose.onAllNodesWithText("+")[2].performClick()
        host.idle(1)
        server.upsert("roomServiceItems", """{"id":"rs-breakfast","active":false}""")
        host.tap("결제하고 요청")
        host.idle(4)
        assertTrue(host.texts().any { it.startsWith("결제는 승인되었지만") })
        server.upsert("roomServiceItems", """{"id":"rs-breakfast","active":true}""")
        host.tap("결제하고 요청")
        host.idle(4)
        assertTrue(host.texts().contains("요청이 접수되었습니다"))
        assertEquals(2, server.dump("paymentIntents").count { it.jsonObject.s("kind") == "room_service" })
        assertEquals("captured", server.dump("roomServiceOrders").last().jsonObject["payment"]!!.jsonObject.s("status"))
    }

    @Test fun inquirySentFromTheWindowIsHeldAndItsAnswerPopsUpOnTheHub() {
        openHub()
        val before = server.dump("inquiries").size
        host.tap("문의하기")
        host.idle(2)
        // An empty body is refused: nothing is sent.
        host.tap("문의 보내기")
        host.type("   ")
        host.tap("문의 보내기")
        host.idle(1)
        assertEquals(before, server.dump("inquiries").size)

        host.type("수건 두 장 더 부탁드려요")
        host.tap("문의 보내기")
        host.idle(2)
        val sent = inquiry("수건 두 장 더 부탁드려요")
        assertEquals("general" to "open", sent.s("topic") to sent.s("status"))
        assertTrue(host.texts().containsAll(listOf("답변 대기 중", "수건 두 장 더 부탁드려요")))
        host.tap("닫기")

        // The answer arrives by push: a popup on the hub; its button opens the window, which marks it read.
        server.answerInquiry(sent.s("id")!!, "곧 가져다 드리겠습니다.")
        host.push(mapOf("type" to "inquiry_answered"))
        assertTrue(host.texts().containsAll(listOf("문의하신 내용에 답변이 도착했습니다", "곧 가져다 드리겠습니다.")))
        host.tap("확인하기")
        host.idle(2)
        assertTrue(host.texts().containsAll(listOf("답변", "곧 가져다 드리겠습니다.")))
        assertEquals("true", inquiry("수건 두 장 더 부탁드려요").s("answerRead"))
    }

    @Test fun answeredInquiryShowsUnreadOnTheHubUntilTheWindowOpens() {
        val now = Instant.now()
        server.upsert("inquiries", """{"id":"inq-t5","tabletId":"tab-101","roomId":"room-1201","topic":"general","body":"체크아웃은 몇 시인가요?","status":"answered","answerBody":"11시입니다.","answeredAt":"$now","answerRead":false,"createdAt":"${now.minusSeconds(600)}"}""")
        openHub()
        val hub = host.texts()
        // The badge beside the inquiry button, and the answer popup.
        assertEquals("1", hub[hub.indexOf("문의하기") + 1])
        assertTrue(hub.contains("11시입니다."))
        host.tap("나중에")
        assertFalse(host.texts().contains("11시입니다."))
        assertEquals("false", inquiry("체크아웃은 몇 시인가요?").s("answerRead"))

        host.tap("문의하기")
        host.idle(2)
        assertTrue(host.texts().containsAll(listOf("체크아웃은 몇 시인가요?", "11시입니다.")))
        assertEquals("true", inquiry("체크아웃은 몇 시인가요?").s("answerRead"))
        host.tap("닫기")
        val after = host.texts()
        assertFalse(after.toString(), after.getOrNull(after.indexOf("문의하기") + 1) == "1")
    }
}
