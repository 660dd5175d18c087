/*
 * Checks diagnostic rules without the app's startup: the daily budget for crash report chunks, how
 * request paths and errors are named, and how DiagnosticLog caps and flushes its queue. The budget
 * keeps its state through the context across calls, so the budget test's steps must run in order.
 * The queue test uses an in-memory queue and a sender whose result it switches between flushes.
 */
package kr.co.selraria.order.feature.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.selraria.order.core.network.DiagnosticEventDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric starts a plain Application here, so none of the kiosk app's own startup runs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticRulesTest {
    @Test fun crashReportBudgetAllowsFortyBlocksPerDayWindow() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val t0 = 1_800_000_000_000L
        // The budget is 40 chunks per window. 30 fits, 30 + 11 = 41 is refused, and 30 + 10 = 40
        // fits; the refused 11 used none of the budget. After that, one more chunk is refused.
        assertTrue(CrashReportBudget.allowChunks(ctx, 30, t0))
        assertFalse(CrashReportBudget.allowChunks(ctx, 11, t0 + 1))
        assertTrue(CrashReportBudget.allowChunks(ctx, 10, t0 + 2))
        assertFalse(CrashReportBudget.allowChunks(ctx, 1, t0 + 3))
        // a new window after 24 h, and when the clock went back before the window
        assertTrue(CrashReportBudget.allowChunks(ctx, 40, t0 + CrashReportBudget.WINDOW_MS))
        assertTrue(CrashReportBudget.allowChunks(ctx, 40, t0))
    }

    @Test fun classifierNamesPathsWithoutIdsAndSkipsTheUploadItself() {
        // Id segments become :id and an /api prefix is dropped, while named segments stay. A media
        // path gets null.
        assertEquals("/v1/tablets/:id/heartbeat", DiagnosticClassifier.apiPath("/v1/tablets/ab12/heartbeat"))
        assertEquals("/v1/tablets/:id/commands/:id/ack", DiagnosticClassifier.apiPath("/api/v1/tablets/t/commands/c-9/ack"))
        assertEquals("/v1/kiosk/ads/impressions", DiagnosticClassifier.apiPath("/v1/kiosk/ads/impressions"))
        assertEquals("/v1/kiosk/orders/:id", DiagnosticClassifier.apiPath("/v1/kiosk/orders/12345"))
        assertNull(DiagnosticClassifier.apiPath("/media/a.png"))
        // Requests to the diagnostics upload are not recorded, so sending events creates no new
        // events.
        assertFalse(DiagnosticClassifier.shouldRecord("/v1/tablets/t/diagnostics"))
        assertTrue(DiagnosticClassifier.shouldRecord("/v1/kiosk/hub"))
        // A status code decides first. Without one, a socket timeout becomes timeout and any other
        // error becomes its simple class name.
        assertEquals("http_5xx", DiagnosticClassifier.errorTypeOf(RuntimeException(), 503))
        assertEquals("http_4xx", DiagnosticClassifier.errorTypeOf(RuntimeException(), 404))
        assertEquals("timeout", DiagnosticClassifier.errorTypeOf(SocketTimeoutException(), null))
        assertEquals("IllegalStateException", DiagnosticClassifier.errorTypeOf(IllegalStateException(), null))
    }

    /**
     * LinkedHashMap keeps insertion order, so take and dropOldest act on the oldest rows first.
     * createdAt is ignored.
     */
    private class ListQueue : DiagnosticQueuePort {
        val rows = LinkedHashMap<String, String>()
        override suspend fun save(id: String, payloadJson: String, createdAt: Long) { rows[id] = payloadJson }
        override suspend fun count() = rows.size
        override suspend fun take(limit: Int) = rows.entries.take(limit).map { it.key to it.value }
        override suspend fun delete(ids: List<String>) { ids.forEach(rows::remove) }
        override suspend fun dropOldest(count: Int) { rows.keys.take(count).forEach(rows::remove) }
    }

    @Test fun queueKeepsItsLimitAndOnlySentOrRejectedEventsLeaveIt() {
        val queue = ListQueue()
        var result = DiagnosticSendResult.FAILED
        val sent = mutableListOf<String>()
        val sender = object : DiagnosticSendPort {
            override suspend fun send(events: List<DiagnosticEventDto>) = result.also { sent += events.map { it.kind } }
        }
        // The Unconfined scope runs record's work at once in the calling thread, so the queue can
        // be checked right after each call.
        val log = DiagnosticLog(queue, sender, object : DiagnosticContextPort {
            override fun snapshot() = DiagnosticContext()
        }, CoroutineScope(Dispatchers.Unconfined))

        // With the queue at QUEUE_LIMIT, one more event drops the oldest row, old0, and the size
        // stays at the limit.
        repeat(DiagnosticLog.QUEUE_LIMIT) { queue.rows["old$it"] = "{}" }
        log.record("network_lost")
        assertEquals(DiagnosticLog.QUEUE_LIMIT, queue.rows.size)
        assertFalse("old0" in queue.rows)

        queue.rows.clear()
        log.record("a"); log.record("b")
        // A row that is not JSON never reaches the sender; only a and b do.
        queue.rows["broken"] = "not json"
        runBlocking { log.flushOnce() }
        assertEquals(listOf("a", "b"), sent)
        assertEquals(2, queue.rows.size) // failed: kept for the next flush; unreadable: dropped
        // A rejected batch leaves the queue just as a sent one would, so nothing is kept for a
        // retry.
        result = DiagnosticSendResult.REJECTED
        runBlocking { log.flushOnce() }
        assertTrue(queue.rows.isEmpty())
    }
}
