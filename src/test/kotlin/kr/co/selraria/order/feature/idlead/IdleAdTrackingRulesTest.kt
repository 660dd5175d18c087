/*
 * Exercises three pieces without Android: IdleController's timers on real threads,
 * AdImpressionCounter's flush against a fake sender, and ActivityTracker's batching against an
 * in-memory queue. The idle test sleeps in real time and checks state between sleeps, so its
 * sleeps leave margins around the configured millis. The other two tests compare what each
 * flushOnce returns with what stays queued, showing that only what the server took leaves local
 * state.
 */
package kr.co.selraria.order.feature.idlead

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kr.co.selraria.order.core.network.ActivityEventDto
import kr.co.selraria.order.feature.tracking.ActivityEventType
import kr.co.selraria.order.feature.tracking.ActivityQueuePort
import kr.co.selraria.order.feature.tracking.ActivitySendPort
import kr.co.selraria.order.feature.tracking.ActivityTracker
import kr.co.selraria.order.feature.tracking.GuestSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under idle, impressions and the activity queue, without Android. */
class IdleAdTrackingRulesTest {

    @Test fun idleTimerCountsDownAFilledCartEndsTheSessionAndPauseHoldsIt() {
        // Timers run on Dispatchers.Default, so callbacks come from other threads. That is why
        // calls is a synchronized list and why the scope is cancelled at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val calls = Collections.synchronizedList(mutableListOf<String>())
        var cart = true
        val idle = IdleController(
            scope, idleMillis = 600, cartWarningMillis = 300, cartCountdownMillis = 2_000, sessionEndMillis = 400,
            hasCart = { cart }, onIdleEnter = { calls += "enter" }, onClearPersonalData = { calls += "clear" },
            onSessionEnd = { calls += "end" },
        )
        // Starts idle; a touch leaves it.
        assertTrue(idle.isIdle.value)
        idle.touch()
        assertFalse(idle.isIdle.value)
        // With a cart: quiet, then 2, 1, then idle with the data cleared and the session ended at once.
        Thread.sleep(150); assertNull(idle.cartWarningSecondsLeft.value)
        Thread.sleep(450); assertEquals(2, idle.cartWarningSecondsLeft.value)
        Thread.sleep(1_000); assertEquals(1, idle.cartWarningSecondsLeft.value)
        Thread.sleep(1_200)
        assertTrue(idle.isIdle.value); assertNull(idle.cartWarningSecondsLeft.value)
        assertEquals(listOf("clear", "end", "enter"), calls.toList())

        // Without a cart: idle after idleMillis, the session ends sessionEndMillis later; a touch restarts the wait.
        cart = false; calls.clear()
        // Counting from the first touch: the second touch at 400 restarts the 600 ms wait. So the
        // controller is not idle at 800 but is at 1,200, having gone idle at 1,000. The end comes
        // 400 later, before the check at 1,700.
        idle.touch(); Thread.sleep(400); idle.touch(); Thread.sleep(400)
        assertFalse(idle.isIdle.value)
        Thread.sleep(400)
        assertTrue(idle.isIdle.value); assertEquals(listOf("clear", "enter"), calls.toList())
        Thread.sleep(500)
        assertEquals(listOf("clear", "enter", "end"), calls.toList())

        // Paused (a guest paying): never idle until resumed.
        idle.pause()
        assertFalse(idle.isIdle.value)
        Thread.sleep(800); assertFalse(idle.isIdle.value)
        idle.resume(); Thread.sleep(800); assertTrue(idle.isIdle.value)
        scope.cancel()
    }

    /**
     * batch supplies sendBatch's answer: a map from ad id to status, null for no batch answer, or
     * a throw for a failed request. failOn makes the per-ad send throw for one ad.
     */
    private class Sender(val batch: suspend (List<AdImpressionItem>) -> Map<String, String>?) : AdImpressionSendPort {
        val single = mutableListOf<Pair<String, Int>>()
        var failOn: String? = null
        override suspend fun send(adId: String, count: Int, periodStart: String, periodEnd: String) {
            if (adId == failOn) error("down")
            single += adId to count
        }
        override suspend fun sendBatch(items: List<AdImpressionItem>) = batch(items)
    }

    /**
     * Starts from an empty tally and keeps nothing on save.
     */
    private fun counter(sender: AdImpressionSendPort) = AdImpressionCounter(
        object : AdImpressionStorePort {
            override fun load() = emptyMap<String, AdImpressionTally>()
            override fun save(all: Map<String, AdImpressionTally>) {}
        },
        sender,
        scope = CoroutineScope(Dispatchers.Unconfined),
    )

    @Test fun impressionsAreSentInOneBatchKeptWhenNotDoneAndSentPerAdWithoutABatchAnswer() = runBlocking {
        // Batch: only the ads the server calls done leave the tally.
        var sentItems = emptyList<AdImpressionItem>()
        val batched = counter(Sender { sentItems = it; mapOf("a" to "ok", "b" to "error") })
        // The blank id is not counted, so the batch carries a with 2 and b with 1. flushOnce
        // returns 1 for the one ad the answer calls ok, and b, marked error, stays.
        batched.record("a"); batched.record("a"); batched.record("b"); batched.record(" ")
        assertEquals(1, batched.flushOnce())
        assertEquals(mapOf("a" to 2, "b" to 1), sentItems.associate { it.adId to it.count })
        assertEquals(setOf("b"), batched.snapshot().keys)

        // A failed batch keeps everything.
        val failing = counter(Sender { error("offline") })
        failing.record("a")
        assertEquals(0, failing.flushOnce())
        assertEquals(1, failing.snapshot()["a"]!!.count)

        // No batch answer (null): one request per ad; a failed one stays for the next flush.
        val sender = Sender { null }.apply { failOn = "b" }
        val perAd = counter(sender)
        perAd.record("a"); perAd.record("b")
        // a is sent and leaves, while b throws and stays, so the flush counts 1.
        assertEquals(1, perAd.flushOnce())
        assertEquals(listOf("a" to 1), sender.single)
        assertEquals(setOf("b"), perAd.snapshot().keys)
    }

    /**
     * preset adds to count without adding rows, which makes the queue look full. dropOldest only
     * tallies how many rows it was asked to drop.
     */
    private class Queue : ActivityQueuePort {
        val rows = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
        var dropped = 0
        var preset = 0
        override suspend fun save(id: String, payloadJson: String, createdAt: Long) { rows += id to payloadJson }
        override suspend fun take(limit: Int) = synchronized(rows) { rows.take(limit) }
        override suspend fun delete(ids: List<String>) { rows.removeAll { it.first in ids } }
        override suspend fun count() = preset + rows.size
        override suspend fun dropOldest(count: Int) { dropped += count }
    }

    @Test fun queuedEventsGoInBatchesOfAHundredAndAFullQueueDropsToMakeRoom() = runBlocking {
        val queue = Queue()
        val batches = mutableListOf<Int>()
        var failAt = -1
        val tracker = ActivityTracker(queue, object : ActivitySendPort {
            override suspend fun send(events: List<ActivityEventDto>) {
                if (batches.size == failAt) error("offline")
                batches += events.size
            }
        }, GuestSession())
        // record saves off the calling thread, so the loop waits until all 250 rows are there.
        repeat(250) { tracker.record(ActivityEventType.MENU_TAP) }
        while (queue.rows.size < 250) Thread.sleep(10)

        // A failed second batch keeps its rows and the rest.
        failAt = 1
        // The sender fails once one batch has gone through. The first 100 are sent and deleted,
        // the second batch throws before it is counted, and 150 rows are left.
        assertEquals(100, tracker.flushOnce())
        assertEquals(150, queue.rows.size)
        failAt = -1
        // The next flush sends the remaining 150 as batches of 100 and 50.
        assertEquals(150, tracker.flushOnce())
        assertEquals(listOf(100, 100, 50), batches)
        assertTrue(queue.rows.isEmpty())

        // A full queue (5000) drops one to keep 5000 with the new event.
        queue.preset = 5_000
        // With count at 5,000, the new event needs one slot, so dropOldest is asked to drop one.
        tracker.record(ActivityEventType.MENU_TAP)
        while (queue.rows.isEmpty()) Thread.sleep(10)
        assertEquals(1, queue.dropped)
    }
}
