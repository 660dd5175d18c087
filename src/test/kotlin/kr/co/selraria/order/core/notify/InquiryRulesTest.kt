package kr.co.selraria.order.core.notify

import kr.co.selraria.order.core.network.RoomInquiry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under inquiry answers: what counts as unread and alerted, the read queue's retry, the 24-hour view. */
class InquiryRulesTest {

    /**
     * Status follows the answer: "answered" when one is given, otherwise "open".
     */
    private fun q(id: String, answer: String? = null, read: Boolean = false, createdAt: String = "2025-01-05T02:40:00Z") =
        RoomInquiry(id, "general", "body $id", if (answer != null) "answered" else "open", answer, null, read, createdAt)

    @Test fun answerPolicyCountsUnreadAnswersAndKeepsLocalStateShort() {
        val open = q("a")
        val blank = q("b", answer = "  ")
        val unread = q("c", answer = "11시입니다.")
        val readOnServer = q("d", answer = "네.", read = true)
        val list = listOf(open, blank, unread, readOnServer)

        // A blank answer is not an answer. A server-read answer is never unread.
        assertEquals(listOf(false, false, true, false), list.map { InquiryAnswerPolicy.isUnreadAnswer(it) })
        // The second argument holds locally read ids, and it overrides the server's unread flag.
        assertFalse(InquiryAnswerPolicy.isUnreadAnswer(unread, setOf("c")))
        assertEquals(1, InquiryAnswerPolicy.unreadCount(list, emptySet()))
        assertEquals(listOf("c"), InquiryAnswerPolicy.idsToMarkRead(list))

        // Local read marks live until the server confirms them or the inquiry leaves the list.
        assertEquals(setOf("c"), InquiryAnswerPolicy.nextLocallyRead(list, setOf("c", "d", "gone")))
        // Read here but still unread on the server: sent again.
        assertEquals(listOf("c"), InquiryAnswerPolicy.idsToResend(list, setOf("c", "d")))

        // An answer is alerted once; alerted ids that left the list are dropped.
        val unread2 = q("e", answer = "예약했습니다.")
        // "c" was alerted before, so only "e" is new.
        val fresh = InquiryAnswerPolicy.newlyAnswered(list + unread2, alerted = setOf("c"), read = emptySet())
        assertEquals(listOf("e"), fresh.map { it.id })
        // An answer already read locally is not alerted.
        assertTrue(InquiryAnswerPolicy.newlyAnswered(list + unread2, setOf("c"), read = setOf("e")).isEmpty())
        assertEquals(setOf("c", "e"), InquiryAnswerPolicy.nextAlerted(list + unread2, setOf("c", "gone"), fresh))
    }

    @Test fun answersAreMarkedFromTheWindowOnlyWhileTheyAreShownInIt() {
        // Marking happens only on the change into shown while the window is visible.
        assertTrue(InquiryAnswerPolicy.markOnAnswersShownChange(wasShown = false, shown = true, windowVisible = true))
        assertFalse(InquiryAnswerPolicy.markOnAnswersShownChange(wasShown = true, shown = true, windowVisible = true))
        assertFalse(InquiryAnswerPolicy.markOnAnswersShownChange(wasShown = false, shown = true, windowVisible = false))
        assertFalse(InquiryAnswerPolicy.markOnAnswersShownChange(wasShown = true, shown = false, windowVisible = true))
        assertTrue(InquiryAnswerPolicy.markFromWindow(windowVisible = true, answersShown = true))
        assertFalse(InquiryAnswerPolicy.markFromWindow(windowVisible = true, answersShown = false))
        assertFalse(InquiryAnswerPolicy.markFromWindow(windowVisible = false, answersShown = true))
    }

    @Test fun readQueueSendsOneBatchAtATimeAndRetriesWithGrowingDelay() {
        val queue = InquiryReadQueue()
        // true tells the caller to start sending, because nothing was in flight.
        assertTrue(queue.add(listOf("a")))
        assertEquals(listOf("a"), queue.begin())
        // While a batch is out, new ids wait and no second batch starts.
        assertFalse(queue.add(listOf("b")))
        assertNull(queue.begin())

        // A failed batch stays queued; the delay doubles from 2 s up to 60 s.
        assertEquals(2_000L, queue.failed())
        val delays = (2..7).map {
            // The failed "a" is retried together with "b", which waited behind it.
            assertEquals(listOf("a", "b"), queue.begin())
            queue.failed()
        }
        // 2 s doubled per failure: 4, 8, 16, 32, then 64 is capped to 60, and the delay stays at
        // 60.
        assertEquals(listOf(4_000L, 8_000L, 16_000L, 32_000L, 60_000L, 60_000L), delays)
        // Ids already waiting don't start a second pump.
        assertFalse(queue.add(listOf("a")))

        // Success empties the batch and starts the delays over.
        queue.succeeded(queue.begin()!!)
        assertNull(queue.begin())
        assertTrue(queue.add(listOf("c")))
        queue.begin()
        assertEquals(2_000L, queue.failed())

        // Ids the server no longer reports unread are dropped; with nothing left, no retry.
        queue.begin()
        // Clearing every id leaves nothing to send, so failed() returns null and nothing is
        // scheduled.
        queue.retainOnly(emptySet())
        assertNull(queue.failed())
    }

    @Test fun onlyInquiriesOfTheLastDayAreShown() {
        val now = java.time.Instant.parse("2025-01-06T12:00:00Z").toEpochMilli()
        val list = listOf(
            q("fresh", createdAt = "2025-01-05T12:00:01Z"),
            q("dayOld", createdAt = "2025-01-05T12:00:00Z"),
            q("offset", createdAt = "2025-01-06T20:00:00+09:00"),
            q("unparsed", createdAt = "yesterday"),
        )
        // The cutoff is exactly 24 h and excludes its own instant. "offset" is 11:00Z on the 6th.
        // An unparseable time is kept.
        assertEquals(listOf("fresh", "offset", "unparsed"), InquiryVisibility.visible(list, now).map { it.id })
    }
}
