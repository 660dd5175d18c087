package kr.co.selraria.order.feature.idlead

import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.RoomOrderViewModel
import kr.co.selraria.order.core.cache.AppDatabase
import kr.co.selraria.order.core.cache.PendingEvent
import kr.co.selraria.order.feature.agent.AgentLoopHolder
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Between guests: the idle timeout with the cart warning, the ad slideshow and its counts, the guest's activity events. */
class IdleAdTrackingTest : KioskAppTest() {
    private fun screen() = host.texts()
    private fun shows(text: String) = screen().any { text in it }
    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.content
    private fun events() = server.dump("activityEvents").map { it.jsonObject }

    /** Waits up to [seconds] of device time for [text] to show. */
    private fun waitFor(text: String, seconds: Int) { repeat(seconds) { if (!shows(text)) host.idle(1) } }

    private fun openHub() {
        host.launch()
        waitFor("나중에 하기", 20)
        host.tap("나중에 하기")
        waitFor("24시간 객실 배달", 20)
    }

    /** The agent loop's next (30-minute) tick, which sends the queued events and impression counts. */
    private fun agentTick() { runBlocking { AgentLoopHolder.current!!.tick() }; host.idle(1) }

    /**
     * One item in the cart, so the expired cart is expected with quantity 1.
     */
    @Test fun aLeftCartCountsDownThenEmptiesAndTheAdsShow() {
        openHub()
        host.tap("편의점"); host.tap("신라면"); host.tap("담기"); host.back()
        // The guest touches the hub once more with the cart filled, then walks away.
        host.tap("셀라리아 호텔 서울")
        waitFor(WARNING, 90)
        assertTrue(screen().toString(), shows(WARNING))
        // The countdown shows as a number of seconds from 1 to 15.
        assertTrue(screen().toString(), screen().any { it.toIntOrNull() in 1..15 })
        waitFor(TOUCH_HINT, 30)
        assertTrue(screen().toString(), shows(TOUCH_HINT))
        // Gives the session-end events time to reach the server.
        host.idle(2)
        // The session ended at once: the left cart was recorded as expired and sent with the session's end.
        val sent = events()
        assertEquals(sent.toString(), "1", sent.single { it.s("eventType") == "cart_expired" }.s("quantity"))
        assertTrue(sent.any { it.s("eventType") == "session_end" })

        // A tap leaves idle and hides the hint.
        host.tap(TOUCH_HINT)
        assertFalse(shows(TOUCH_HINT))
        // Back with the guest, the cart is empty.
        host.tap("편의점")
        // The product still shows, but without an order button the cart is empty.
        assertTrue(shows("신라면 컵"))
        assertFalse(shows("주문하기"))
    }

    @Test fun adsShowTheStandInsMediaAndShownAdsAreCountedAndSent() {
        openHub()
        // No touch after opening, so the ads start after the idle wait.
        waitFor(TOUCH_HINT, 100)
        assertTrue(screen().toString(), shows(TOUCH_HINT))
        // The active ads' media came from the stand-in and is played from local files.
        lateinit var vm: RoomOrderViewModel
        host.scenario.onActivity { vm = ViewModelProvider(it)[RoomOrderViewModel::class.java] }
        val slides = vm.slides.value
        assertEquals(listOf("ad-spring-spa", "ad-kfood-night"), slides.map { it.adId })
        // contentUrl is a file URI; a non-empty file means the media was downloaded before
        // playing.
        assertTrue(slides.all { File(URI(it.contentUrl)).length() > 0 })
        // Both slides run (8 s, then 10 s) and are counted; the next tick sends the counts.
        host.idle(20)
        agentTick()
        val counts = server.dump("adImpressions").map { it.jsonObject }
        assertEquals(setOf("ad-spring-spa", "ad-kfood-night"), counts.map { it.s("adId") }.toSet())
        // Counts that were sent leave the local tally.
        assertTrue(vm.adImpressions.snapshot().toString(), vm.adImpressions.snapshot().isEmpty())
    }

    @Test fun theGuestsActivityIsSentInABatchAndLeavesTheQueue() {
        openHub()
        // Two backs return to the hub, adding screen views without a cart.
        host.tap("편의점"); host.tap("신라면"); host.back(); host.back()
        agentTick()
        val types = events().map { it.s("eventType") }
        assertTrue(types.toString(), types.containsAll(listOf("screen_view", "menu_tap", "session_start", "product_view")))
        // Opens the app's own database file to read what is left in the event queue.
        val db = Room.databaseBuilder(host.app, AppDatabase::class.java, "selraria-order.db").build()
        assertEquals(0, runBlocking { db.cacheDao().pendingEventCount() })
        db.close()
    }

    private companion object {
        const val WARNING = "화면을 터치해서 주문을 완료해 주세요!"
        const val TOUCH_HINT = "화면을 터치해 주문을 시작하세요"
    }
}
