package kr.co.selraria.order.scratch

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I6ScratchTest : KioskAppTest() {
    private fun show(tag: String) = println("$tag " + host.texts().joinToString(", ").replace(", 설정이 끝나지 않았습니다 — 접근성 서비스 · 다른 앱 위에 표시", ""))
    private fun step(tag: String, f: () -> Unit) { runCatching(f).onFailure { println("$tag FAILED ${it.message?.lineSequence()?.firstOrNull()}") }; host.idle(2); show(tag) }
    private fun key(k: String) { host.compose.onAllNodes(hasText(k)).onFirst().performClick(); host.idle(1) }
    private fun checkoutOnce(tag: String) {
        step("$tag-CVS") { host.tap("편의점") }
        step("$tag-PDP") { host.tap("신라면") }
        step("$tag-ADD") { host.tap("담기") }
        step("$tag-PAY") { host.tap("주문하기") }
        step("$tag-PHONE") { host.tap("결제하기") }
        step("$tag-NEXT-EMPTY") { host.tap("다음") }
        step("$tag-DIGITS") { "12345678".forEach { key(it.toString()) } }
        step("$tag-NEXT") { host.tap("다음") }
        step("$tag-AGREE") { host.tap("동의하기") }
        host.idle(3); show("$tag-RESULT")
    }
    @Test fun scratch() {
        host.launch()
        host.idle(5)
        step("HUB") { host.tap("나중에 하기") }
        server.orderIntakeOpen = false
        checkoutOnce("A")
        println("A-ORDERS " + server.dump("orders"))
        server.orderIntakeOpen = true
        host.setOnline(false); host.idle(2); host.setOnline(true); host.idle(8)
        println("A-ORDERS-AFTER-RECONNECT " + server.dump("orders").size)
        step("A-HUB") { host.tap("확인") }
        step("A-HUB2") { host.tap("허브") }
        show("A-NOW")
        server.orderIntakeOpen = false
        checkoutOnce("B")
        server.orderIntakeOpen = true
        host.idle(100)
        show("B-IDLE")
        println("B-ORDERS-AFTER-IDLE " + server.dump("orders").size)
        println("REQ " + server.dump("requests").filter { it.toString().contains("orders") || it.toString().contains("payments") })
    }
}
