package kr.co.selraria.order.feature.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.RoomOrderViewModel
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The hub's search: typed queries and a recognized voice phrase, against the stand-in's catalog. */
class SearchTest : KioskAppTest() {

    private val productNames = setOf(
        "신라면 컵", "허니버터칩", "바나나맛 우유", "제주 감귤 1kg", "카스 맥주 500ml", "전주 비빔밥", "불고기 덮밥",
        "알로에 마스크팩 5매", "커버 쿠션 팩트",
    )

    /** The product rows the result list shows, in order (the search field's own text left out). */
    private fun rows(texts: List<String> = host.texts()) =
        texts.drop(texts.indexOf("AI 음성검색") + 1).filter { it in productNames }

    private fun search(text: String): List<String> {
        // The whole field is replaced, so each search starts from empty rather than appending.
        host.compose.onNode(hasSetTextAction()).performTextReplacement(text)
        host.idle(2)
        return host.texts()
    }

    private fun vm(): RoomOrderViewModel {
        lateinit var vm: RoomOrderViewModel
        // onActivity runs before it returns, and the provider hands back the activity's own
        // instance, the same one the screen uses.
        host.scenario.onActivity { vm = ViewModelProvider(it)[RoomOrderViewModel::class.java] }
        return vm
    }

    private fun openSearch() {
        host.launch()
        host.idle(4)
        host.tap("나중에 하기")
        host.idle(3)
        // The search tile is the hub's eighth: its column lies past the right edge until scrolled to
        // (once used, it is the hub's large "recent" tile instead); the tap scrolls to it as a finger would.
        host.tap("상품 검색")
        host.idle(2)
    }

    @Test fun typedSearchFindsByNameBrandAndCategoryAndAddsTheSaidQuantity() {
        openSearch()
        // Product name: the dish named like its brand first, then the brand's other dish.
        assertEquals(listOf("전주 비빔밥", "불고기 덮밥"), rows(search("전주 비빔밥")))
        // Brand alone: all its products.
        assertEquals(listOf("알로에 마스크팩 5매", "커버 쿠션 팩트"), rows(search("셀라 뷰티")))
        // Category alias: "음료수" is a word of the drinks category.
        assertEquals(listOf("바나나맛 우유"), rows(search("음료수")))
        // No hits shows a message instead of an empty list.
        assertTrue(search("zzzqqq").contains("검색 결과가 없습니다"))

        // A quantity in the query fills the row's count, and 담기 adds that many.
        val found = search("허니버터칩 2개")
        assertEquals(listOf("허니버터칩"), rows(found))
        // In tree order, the row's count follows its "−" button.
        assertEquals("2", found[found.indexOf("−") + 1])
        host.tap("담기")
        assertTrue(host.texts().contains("담음 ✓"))
        val vm = vm()
        // The cart holds the 2 parsed from the query, not a single item.
        assertEquals(listOf("p-honey-chip" to 2), vm.cartStore.state.value.items.map { it.productId to it.quantity })

        // The searches and the pick reach the server's activity log.
        vm.viewModelScope.launch { vm.flushActivityEvents() }
        host.idle(2)
        val events = server.dump("activityEvents").map { it.jsonObject }
        val types = events.map { it["eventType"]?.jsonPrimitive?.content }
        assertTrue(types.toString(), "search" in types)
        assertTrue(events.any { it["eventType"]?.jsonPrimitive?.content == "search_pick" && it["productId"]?.jsonPrimitive?.content == "p-honey-chip" })
    }

    @Test fun recognizedPhraseGivesTheSameHitsAsTypingIt() {
        openSearch()
        // The typed result is the baseline that the voice path must match.
        val typed = search("허니버터칩 두 개")
        assertEquals(listOf("허니버터칩"), rows(typed))

        // A device with a recognition engine and the microphone allowed.
        host.speechEngine()
        // While setup is skipped its strip lies over the search bar's row; the finger's tap goes through it.
        host.tap("AI 음성검색")
        host.idle(2)
        assertTrue(host.texts().contains("삐 소리 후 말씀해 주세요."))

        // Alternatives are given best first; the first one is the phrase that is shown.
        host.say("허니버터칩 두 개", "카스 맥주 두 개")
        val heard = host.texts()
        assertTrue(heard.toString(), heard.contains("“허니버터칩 두 개”"))
        assertEquals(rows(typed), rows(heard))
        // "두 개" fills the count with 2, as typing does.
        assertEquals("2", heard[heard.indexOf("−") + 1])
    }
}
