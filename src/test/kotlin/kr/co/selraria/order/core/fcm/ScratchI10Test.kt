package kr.co.selraria.order.core.fcm

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class ScratchI10Test : KioskAppTest() {
    @Test fun scratch() {
        host.launch()
        host.idle(4)
        host.tap("나중에 하기")
        host.idle(3)
        println("S1 " + host.texts())
        server.upsert("orders", """{"id":"ord-9","orderNumber":"0009","orderMethod":"delivery","status":"received","totalAmount":1000,"createdAt":"2026-01-01T00:00:00.000Z","tabletId":"tab-101","storeStates":[],"items":[]}""")
        server.setOrderStatus("0009", "preparing")
        host.push(mapOf("type" to "order_status_changed", "status" to "preparing", "orderNumber" to "0009", "estimatedPrepMinutes" to "12"))
        println("S2 " + host.texts())
        host.idle(6)
        println("S3 " + host.texts())
        server.upsert("tiles", """{"id":"tile-convenience","titleI18n":{"ko":"새 편의점","en":"New CVS"}}""")
        host.push(mapOf("type" to "content"))
        host.idle(3)
        println("S4 " + host.texts())
        host.push(mapOf("type" to "nonsense"))
        server.upsert("inquiries", """{"id":"inq-7","tabletId":"tab-101","roomId":"room-1201","topic":"facility","body":"조식?","lang":"ko","status":"waiting","answerRead":false,"createdAt":"2099-01-01T00:00:00.000Z"}""")
        server.answerInquiry("inq-7", "조식은 7시부터입니다.")
        host.push(mapOf("type" to "inquiry_answered"))
        println("S6 " + host.texts())
        println("S5 " + FcmReceiptLog.summary(host.app))
        println("REQ " + server.dump("requests").toString().takeLast(3000))
    }
}
