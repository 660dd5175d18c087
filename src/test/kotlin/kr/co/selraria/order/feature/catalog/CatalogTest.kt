/*
 * Drives the kiosk's browsing screens through the shared host and a fake server, tapping and
 * reading on-screen texts the way a guest would. A Before step seeds every store as open, and a
 * test that needs other data upserts it before calling openHub, because the hub and catalogs load
 * after launch. Each test begins with openHub. Assertions read the flat list of visible texts:
 * shows checks presence, and cartCount takes the text right after the cart header.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import kr.co.selraria.order.RoomOrderViewModel
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The guest's browsing, from the hub's tiles: catalog, K-Food, K-Beauty, store menu, product detail, adult gate. */
class CatalogTest : KioskAppTest() {

    /** Store hours follow the real clock: every store opens round the clock unless a test says otherwise. */
    @Before fun openAllStores() {
        // Stores are upserted by id, so a test can later change one store; the closed-store test
        // does this for store-pocha, and its upsert runs after this one.
        for (id in listOf("store-shop", "store-bibim", "store-pocha", "store-beauty")) {
            server.upsert("stores", """{"id":"$id","weeklyHours":null,"acceptingOrders":true}""")
        }
    }

    /**
     * Waits three idle steps for the launch, then taps "나중에 하기" to pass the first prompt. After
     * that it idles one step at a time, at most 15 times, until the "편의점" tile appears.
     */
    private fun openHub() {
        host.launch()
        host.idle(3)
        host.tap("나중에 하기")
        // 허브 타일은 서버에서 받아 온 뒤에 선다.
        repeat(15) { if ("편의점" !in host.texts()) host.idle(1) }
    }

    /**
     * Reads the visible texts once, so every given text must be on the same screen. A failed check
     * prints everything that was shown.
     */
    private fun shows(vararg texts: String) {
        val shown = host.texts()
        texts.forEach { assertTrue("'$it' not in $shown", it in shown) }
    }

    /** The number on the cart panel's header, or null when the cart is empty (no panel). */
    private fun cartCount(): String? = host.texts().let { s -> s.indexOf("장바구니").takeIf { it >= 0 }?.let { s[it + 1] } }

    @Test fun comingSoonTileAndConvenienceCatalogWithProductDetail() {
        openHub()
        host.tap("웰니스")
        shows("곧 만나보실 수 있습니다.")
        host.tap("확인")

        host.tap("편의점")
        shows("신라면 컵", "허니버터칩", "-16%", "바나나맛 우유", "품절", "카스 맥주 500ml")
        host.tap("신라면 컵")
        shows("돌아가기", "장바구니 담기 — ₩1,800")
        host.tap("장바구니 담기")
        // 담으면 상세를 닫고 카탈로그의 장바구니에 줄이 선다.
        assertEquals("1", cartCount())
        shows("허니버터칩", "₩1,800", "주문하기")
    }

    @Test fun kFoodMenuWantsTheRequiredOptionAndAddsItsPrice() {
        openHub()
        host.tap("K-푸드")
        shows("전주 비빔밥", "한밤 포차", "밥·덮밥", "불고기 덮밥")
        host.tap("놋그릇에")
        // The button starts at the base price of ₩13,000. Choosing 곱빼기 adds ₩1,000, which is why
        // the later tap targets ₩14,000.
        shows("밥 양", "필수", "곱빼기", "+₩1,000", "장바구니 담기 — ₩13,000")
        host.tap("보통")
        shows("옵션을 선택해 주세요")
        // Pressing the button while it asks for an option adds nothing, so the cart panel is still
        // absent.
        host.tap("옵션을 선택해 주세요")
        assertEquals(null, cartCount())
        host.tap("곱빼기")
        host.tap("장바구니 담기 — ₩14,000")
        assertEquals("1", cartCount())
        shows("곱빼기", "₩14,000")

        // 옵션 없이 담으려 하면(검색의 빠른 담기처럼) 거절하고 그 상품 화면을 연다.
        host.scenario.onActivity { activity ->
            val vm = ViewModelProvider(activity)[RoomOrderViewModel::class.java]
            // onActivity runs on the main thread and gets the activity's own view model, so the
            // refusal acts on the same screen. The idle step after it lets the product screen
            // compose.
            assertFalse(vm.addToCart(vm.products.value.first { it.id == "p-tteokbokki" }))
        }
        host.idle(1)
        shows("돌아가기", "맵기", "순한맛")
    }

    @Test fun closedStoreCannotBeAddedAndBundleRuleStopsMixing() {
        // 한밤 포차는 내일(KST)만 연다 — 오늘은 주문 마감.
        val tomorrow = (ZonedDateTime.now(ZoneId.of("Asia/Seoul")).dayOfWeek.value + 1) % 7
        server.upsert(
            "stores",
            """{"id":"store-pocha","weeklyHours":[{"dayOfWeek":$tomorrow,"openTime":"18:00","closeTime":"23:00"}]}""",
        )
        openHub()
        host.tap("K-뷰티")
        shows("셀라 뷰티", "알로에 마스크팩 5매", "커버 쿠션 팩트", "-12%")
        host.tap("알로에")
        host.tap("장바구니 담기")
        assertEquals("1", cartCount())
        // The back presses return to the hub so that the K-푸드 tile can be tapped.
        host.back()
        host.back()

        host.tap("K-푸드")
        host.tap("한밤 포차")
        shows("주문 마감", "떡볶이")
        // Tapping a dish of the closed store leaves the count at 1, so nothing was added.
        host.tap("떡볶이")
        assertEquals("1", cartCount())

        // 뷰티(C)가 담긴 장바구니에 음식점(B)은 함께 담을 수 없다.
        host.tap("불고기 덮밥")
        host.tap("장바구니 담기")
        shows("함께 담을 수 없어요")
        host.tap("확인")
        assertFalse("함께 담을 수 없어요" in host.texts())
        assertEquals("1", cartCount())
    }

    @Test fun storeMenuShowsItsBrandsAndAddsFromAStockManagingOne() {
        openHub()
        host.tap("셀라리아 스토어")
        shows("셀라리아 스토어", "셀라 뷰티", "한옥 마그넷", "₩6,000")
        host.tap("셀라 뷰티")
        host.tap("알로에")
        shows("셀라 뷰티 상품 목록", "장바구니 담기 — ₩8,000")
        host.tap("장바구니 담기")
        assertEquals("1", cartCount())
    }

    @Test fun adultGoodsAskForTheGateBeforeAdding() {
        server.upsert(
            "products",
            """{"id":"p-adult","storeId":"store-cvs","nameI18n":{"ko":"성인용 상품"},"sellPrice":5000,"categoryL1Id":"cat-cvs",
               "salesType":["delivery"],"taxType":"taxable","displayOrder":9,"status":"active","stock":3,"adultOnly":true}""",
        )
        openHub()
        host.tap("편의점")
        host.tap("성인용 상품")
        host.tap("장바구니 담기")
        shows("만 19세 이상 확인")
        // The digits go through the dialog's keypad. Here 0000 is refused and leaves the cart
        // empty, while 1234 closes the gate and adds the item.
        keypad("0000")
        shows("비밀번호가 맞지 않습니다. 다시 입력해 주세요.")
        assertEquals(null, cartCount())
        keypad("1234")
        assertFalse("만 19세 이상 확인" in host.texts())
        assertEquals("1", cartCount())
        shows("₩5,000")
        assertTrue(AdultGate.unlocked)

        // 손님이 떠나 대기 화면으로 넘어가면 다음 손님을 위해 다시 잠근다.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        host.idle(1)
        shows("화면을 터치해 주문을 시작하세요")
        assertFalse(AdultGate.unlocked)
    }

    private fun keypad(digits: String) {
        // Each digit is matched only inside a dialog, so the same digit in a price elsewhere can't
        // be picked. onNode needs exactly one match.
        digits.forEach { compose.onNode(hasText(it.toString()) and hasAnyAncestor(isDialog())).performClick() }
        host.idle(1)
    }
}
