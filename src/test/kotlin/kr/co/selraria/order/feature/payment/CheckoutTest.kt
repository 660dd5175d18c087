/*
 * Drives the kiosk app through its screens, from hub to cart to payment, and checks both the texts
 * shown and the records the test server holds. The top-level KioskHost extensions are shared
 * steps: shows searches the current texts, waitFor polls for a text, startOnHub launches and
 * leaves the guest on the hub, and the other two replay fixed tap sequences. Each test calls
 * startOnHub first, then adds products, then goes to the pay screen. Payment is steered three
 * ways: by replacing the view model's payment port, by launching with emulator set to false, or by
 * installing a package under the terminal app's name.
 */
package kr.co.selraria.order.feature.payment

import android.content.pm.PackageInfo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.start.KioskAppTest
import kr.co.selraria.order.start.KioskHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Matches on substrings, so "결제하기" is also found inside the longer "₩17,800 결제하기" label.
 */
internal fun KioskHost.shows(text: String) = texts().any { text in it }

/** Waits up to [seconds] of real time (about as much device time) for [text]: the app's I/O runs on real threads. */
internal fun KioskHost.waitFor(text: String, seconds: Int = 30) {
    // Each round where the text is missing sleeps 700 ms and then idles one step. Once the text
    // shows, the remaining rounds do nothing. If it never appears nothing fails here; the caller's
    // next assertion or tap does.
    repeat(seconds) { if (!shows(text)) { Thread.sleep(700); idle(1) } }
}

/**
 * The emulator flag goes straight to launch; the test that passes false expects no payment app on
 * the device.
 */
internal fun KioskHost.startOnHub(emulator: Boolean = true) {
    launch(emulator = emulator)
    waitFor("나중에 하기")
    tap("나중에 하기")
    // Waiting for a hub label before returning lets callers tap hub tiles at once.
    waitFor("24시간 객실 배달")
}

/** Hub → convenience store → product page → add, back on the store's menu. */
internal fun KioskHost.addFromConvenienceStore(product: String) {
    tap("편의점")
    waitFor(product)
    // Fails with the screen's texts listed, so a missing product is reported here rather than as a
    // failed tap.
    check(shows(product)) { "no $product on ${texts()}" }
    tap(product)
    tap("담기")
}

/** From the pay screen to the consent dialog with 010-1234-5678. */
internal fun KioskHost.enterPhone() {
    tap("결제하기")
    "12345678".forEach { tap(it.toString()) }
    tap("다음")
}

/** From a filled cart to a paid, created and tracked order, through the app against the stand-in. */
class CheckoutTest : KioskAppTest() {
    private fun screen() = host.texts()
    private fun assertShows(text: String) = assertTrue("\"$text\" not in ${screen()}", host.shows(text))
    private fun orders() = server.dump("orders").map { it.jsonObject }
    private fun field(o: JsonObject, name: String) = o[name]?.jsonPrimitive?.content
    /**
     * Reads the style colour from the first matching node in the unmerged tree; single() needs
     * exactly one layout result.
     */
    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        host.compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test fun twoStoresArePaidThroughTheMockTerminalAndTracked() {
        server.upsert("stores", """{"id":"store-bibim","weeklyHours":[]}""")
        host.startOnHub()
        host.addFromConvenienceStore("신라면")
        host.back()
        host.tap("K-푸드")
        host.waitFor("불고기 덮밥")
        host.tap("불고기 덮밥")
        host.tap("담기")
        host.tap("주문하기")
        // The shown fee is ₩4,000 (3,000 + 1,000), so the items make up 13,800 of the 17,800
        // total.
        host.waitFor("₩17,800 결제하기")
        // Grouped by store, with the stand-in's fee (3,000 + 1,000 for the second store) and total.
        assertShows("셀라리아 편의점"); assertShows("전주 비빔밥")
        assertShows("₩4,000"); assertShows("₩17,800 결제하기")
        // The cutlery question is asked for the food store, below the store cards.
        host.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("일회용 수저·포크"))
        host.tap("받기")

        host.tap("결제하기")
        // The back bar reads as plainly as the title; 다음, not yet enabled, is greyed.
        assertEquals(colorOf("연락처를 입력해 주세요"), colorOf("← 뒤로"))
        // Only the colours are compared: the back bar matches the title, while 다음 must differ from
        // it.
        assertNotEquals(colorOf("연락처를 입력해 주세요"), colorOf("다음"))
        // An incomplete number goes nowhere; the back bar returns to the pay screen.
        host.tap("다음")
        assertFalse(host.shows("개인정보 수집·이용 동의"))
        host.tap("뒤로")
        assertShows("결제하기")
        host.enterPhone()
        assertShows("개인정보 수집·이용 동의")
        host.tap("자세히보기")
        assertShows("개인정보 처리방침")
        // Back from the policy the phone screen starts over (its state lives in its composition).
        host.back()
        assertShows("연락처를 입력해 주세요")
        "12345678".forEach { host.tap(it.toString()) }
        host.tap("다음")
        host.tap("동의하기")
        host.waitFor("주문이 접수되었습니다")

        // single() also checks that exactly one order was created.
        val order = orders().single()
        assertShows("주문이 접수되었습니다")
        assertShows("주문번호 ${field(order, "orderNumber")}")
        assertEquals("17800", field(order, "totalAmount"))
        assertEquals("010-1234-5678", field(order, "guestPhone"))
        assertEquals("personal", field(order, "guestPhoneKind"))
        assertEquals("v1", field(order, "privacyConsentVersion"))
        assertEquals("true", field(order, "cutleryRequested"))
        assertEquals("captured", order["payment"]!!.jsonObject["status"]!!.jsonPrimitive.content)

        host.tap("주문내역")
        assertShows(field(order, "orderNumber")!!)
    }

    @Test fun aLineIsRemovedAfterAskingAndTheCartIsCleared() {
        host.startOnHub()
        host.addFromConvenienceStore("신라면")
        host.back()
        host.addFromConvenienceStore("허니버터칩")
        host.tap("주문하기")
        host.waitFor("₩7,300 결제하기")
        assertShows("₩7,300 결제하기")
        // The same label serves both steps: the first tap opens the confirm dialog and the second
        // confirms. The total falls from 7,300 to 5,500, so the removed line cost 1,800.
        host.tap("빼기")
        assertShows("상품을 뺄까요?")
        host.tap("빼기")
        host.waitFor("₩5,500 결제하기")
        assertFalse(host.shows("신라면 컵"))
        assertShows("₩5,500 결제하기")
        host.tap("비우기")
        assertShows("담긴 상품이 없습니다")
    }

    @Test fun aDeclinedCardIsShownAndLeavesNoOrder() {
        host.startOnHub()
        host.addFromConvenienceStore("신라면")
        host.tap("주문하기")
        host.tap("결제하기")
        host.tap("외국인 고객")
        assertShows("02-1234-5678")
        host.tap("다음")
        // The port is swapped after the phone step and before consent, so the approval started by
        // 동의하기 gets Declined. Its 'X' is what appears in "(X)".
        host.scenario.onActivity {
            ViewModelProvider(it)[CheckoutViewModel::class.java].paymentPort = object : PaymentPort {
                override suspend fun approve(request: ApproveRequest) = PaymentResult.Declined('X', ByteArray(0), null)
                override suspend fun cancel(request: CancelRequest) = PaymentResult.Failed("unused")
            }
        }
        // Counted before consenting, so the check after the decline shows that no order was added.
        val before = orders().size
        host.tap("동의하기")
        host.waitFor("결제가 거절되었습니다")
        assertShows("결제가 거절되었습니다 (X)")
        assertEquals(before, orders().size)
        host.tap("다시 시도")
        assertShows("연락처를 입력해 주세요")
    }

    @Test fun aRealTabletWithoutTheTerminalAppCannotPay() {
        host.startOnHub(emulator = false)
        host.addFromConvenienceStore("신라면")
        host.tap("주문하기")
        host.enterPhone()
        host.tap("동의하기")
        host.waitFor("주문을 마치지 못했습니다")
        assertShows("이 단말에 결제 앱이 설치되어 있지 않습니다")
    }

    @Test fun aTerminalAppWithAnotherSignatureIsRefused() {
        // Installs a package with the terminal app's name and no signature data, so payment is
        // refused even though the app launches as an emulator.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = KscatIntegrity.PACKAGE })
        host.startOnHub()
        host.addFromConvenienceStore("신라면")
        host.tap("주문하기")
        host.enterPhone()
        host.tap("동의하기")
        host.waitFor("주문을 마치지 못했습니다")
        assertShows("결제 앱을 확인할 수 없어 결제를 진행할 수 없습니다")
    }
}
