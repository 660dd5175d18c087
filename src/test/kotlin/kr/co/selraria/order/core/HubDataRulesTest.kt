package kr.co.selraria.order.core

import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kr.co.selraria.order.core.design.ThemeMode
import kr.co.selraria.order.core.design.ThemeSchedule
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.core.network.ReconnectSignal
import kr.co.selraria.order.core.network.ServerRecovery
import kr.co.selraria.order.core.network.SiteNotice
import kr.co.selraria.order.core.notice.NoticeFetch
import kr.co.selraria.order.core.notice.NoticeRefresher
import kr.co.selraria.order.feature.hub.HubReloadAction
import kr.co.selraria.order.feature.hub.HubReloadDecision
import kr.co.selraria.order.feature.hub.HubRetrySchedule
import kr.co.selraria.order.hubSubtitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 허브가 기대는 규칙들 — 공지 폴링·만료, 서버 복구·망 복귀 신호, 허브 재시도, 테마 시간표(안드로이드 없이). */
@OptIn(ExperimentalCoroutinesApi::class)
class HubDataRulesTest {

    /**
     * A null end means the notice never expires. Otherwise the end is passed as an ISO-8601
     * instant string.
     */
    private fun notice(text: String, endAt: Long? = null) =
        SiteNotice(mapOf("ko" to text), endAt = endAt?.let { Instant.ofEpochMilli(it).toString() })

    @Test fun noticePollSendsTheLastETagKeepsTheListOn304AndOnFailure() = runBlocking {
        var now = 1_000_000L
        var open = true
        var reply: () -> NoticeFetch = { NoticeFetch.Fresh(listOf(notice("a")), "\"e1\"") }
        val sent = mutableListOf<String?>()
        val errors = mutableListOf<Throwable>()
        // jitterMs = 0 keeps the one-minute gate between successes exact, so the 30 s skip and the
        // 61 s run below are deterministic.
        val r = NoticeRefresher({ sent += it; reply() }, { open }, { now }, jitterMs = 0, onError = { errors += it })

        assertTrue(r.tick())
        assertEquals(listOf("a"), r.visible.value.map { it.messageI18n["ko"] })
        // 직전 성공 1분 안의 틱은 건너뛴다.
        now += 30_000
        assertFalse(r.tick())
        now += 31_000
        reply = { NoticeFetch.NotModified }
        assertTrue(r.tick())
        // The first request carries no ETag. Each later one carries the ETag from the last Fresh
        // reply, here "e1".
        assertEquals(listOf(null, "\"e1\""), sent)
        assertEquals(listOf("a"), r.visible.value.map { it.messageI18n["ko"] })

        // 실패는 마지막 목록을 지키고, 성공으로 치지 않아 바로 다음 틱이 다시 묻는다.
        now += 61_000
        reply = { error("503") }
        assertTrue(r.tick())
        assertEquals(1, errors.size)
        assertEquals(listOf("a"), r.visible.value.map { it.messageI18n["ko"] })
        now += 1
        reply = { NoticeFetch.Fresh(listOf(notice("a"), notice("b")), null) }
        assertTrue(r.tick())
        assertEquals(listOf("a", "b"), r.visible.value.map { it.messageI18n["ko"] })
        // ETag 없는 응답은 옛 ETag 를 그대로 둔다.
        now += 61_000
        reply = { NoticeFetch.NotModified }
        r.tick()
        assertEquals("\"e1\"", sent.last())

        // 백그라운드(또는 화면 꺼짐)에서는 묻지 않는다.
        now += 61_000
        open = false
        // fetchCount staying the same shows that a closed screen skips the fetch itself, not just
        // the update of the list.
        val before = r.fetchCount
        assertFalse(r.tick())
        assertEquals(before, r.fetchCount)
    }

    @Test fun pollWaitsIntervalPlusJitterOnceThenTheIntervalAndExpiredNoticesLeaveOnTime() = runTest {
        val r = NoticeRefresher(
            fetch = { NoticeFetch.NotModified }, canFetch = { true }, now = { BASE + currentTime },
            intervalMs = 300_000, jitterMs = 5_000,
        )
        // The first fetch waits interval plus jitter, 300_000 + 5_000 = 305_000 ms, so nothing by
        // 304_999 and one by 305_001. After that it waits the bare interval, so the second fetch
        // comes by 605_001.
        val poll = launch { r.runPeriodic() }
        advanceTimeBy(304_999)
        assertEquals(0, r.fetchCount)
        advanceTimeBy(2)
        assertEquals(1, r.fetchCount)
        advanceTimeBy(300_000)
        assertEquals(2, r.fetchCount)
        poll.cancel()

        val expiry = launch { r.watchExpiry() }
        val t = BASE + currentTime
        // "gone" ended 1 ms before now and is dropped when accepted. "always" has no endAt and
        // never leaves.
        r.accept(listOf(notice("gone", t - 1), notice("10s", t + 10_000), notice("20s", t + 20_000), notice("always")))
        // runCurrent lets the expiry watcher pick up the new list before the first check.
        runCurrent()
        assertEquals(listOf("10s", "20s", "always"), r.visible.value.map { it.messageI18n["ko"] })
        advanceTimeBy(10_001)
        assertEquals(listOf("20s", "always"), r.visible.value.map { it.messageI18n["ko"] })
        advanceTimeBy(10_000)
        assertEquals(listOf("always"), r.visible.value.map { it.messageI18n["ko"] })
        expiry.cancel()
    }

    @Test fun aNoticeWhoseEndFallsWithinAWakeUpLeavesThoughALaterOneStillWaits() = runTest {
        // 읽을 때마다 1ms 가는 시계: 깨어난 한 번이 끝 시각의 앞뒤를 모두 읽을 수 있다. 끝이 어느 읽기에 걸리든
        // 공지는 빠지고, 타이머는 다음(한 시간 뒤) 공지를 기다린다.
        for (end in 20L..22L) {
            var clock = BASE
            val r = NoticeRefresher({ NoticeFetch.NotModified }, { true }, now = { clock++ })
            val expiry = launch { r.watchExpiry() }
            r.accept(listOf(notice("ending", BASE + end), notice("later", BASE + 3_600_000)))
            advanceTimeBy(1_000)
            assertEquals(listOf("later"), r.visible.value.map { it.messageI18n["ko"] })
            expiry.cancel()
        }
    }

    /**
     * ServerRecovery is process-wide, so counts are checked against the starting value rather than
     * zero.
     */
    @Test fun serverRecoveryCountsOnlyTheFirstAnswerAfterAnOutage() {
        val start = ServerRecovery.recoveries.value
        ServerRecovery.observe(200)
        assertEquals(start, ServerRecovery.recoveries.value)
        // A 200 with no outage before it counts nothing. 503 and 502 open an outage.
        ServerRecovery.observe(503)
        ServerRecovery.observe(502)
        assertEquals(start, ServerRecovery.recoveries.value)
        // 4xx 도 서버가 답한 것이다.
        ServerRecovery.observe(404)
        // 404 already ended the outage, so this 200 adds nothing more: start + 1 in total.
        ServerRecovery.observe(200)
        assertEquals(start + 1, ServerRecovery.recoveries.value)
        // A failure with no response also opens an outage, and the next answer counts.
        ServerRecovery.observeFailure()
        ServerRecovery.observe(200)
        assertEquals(start + 2, ServerRecovery.recoveries.value)
    }

    @Test fun reconnectFiresOnceAfterTheLinkHasHeldForTheSettleTime() = runTest {
        val online = MutableStateFlow(true)
        val fired = mutableListOf<Long>()
        val job = launch { ReconnectSignal.restored(online).collect { fired += currentTime } }
        runCurrent()
        // 처음 켜진 상태만으로는 울리지 않는다.
        advanceTimeBy(10_000)
        assertTrue(fired.isEmpty())
        online.value = false
        advanceTimeBy(1_000)
        online.value = true
        // 3 s on after 1 s off is still short of SETTLE_MS, so nothing fires yet.
        advanceTimeBy(3_000)
        // 다시 끊기면 기다림이 처음부터.
        online.value = false
        runCurrent()
        online.value = true
        val back = currentTime
        advanceTimeBy(ReconnectSignal.SETTLE_MS + 1)
        // It fires exactly SETTLE_MS after the last return, and only once while the link stays up.
        assertEquals(listOf(back + ReconnectSignal.SETTLE_MS), fired)
        advanceTimeBy(60_000)
        assertEquals(1, fired.size)
        job.cancel()
    }

    @Test fun hubRetriesQuicklyThenBacksOffAndOnlyALongWaitIsCutShort() {
        assertEquals(
            listOf(3, 6, 9, 12, 30, 60, 120, 240, 300, 300).map { it * 1_000L },
            (0..9).map(HubRetrySchedule::delayMs),
        )
        // A loaded hub never reloads. With no loop running, a trigger starts one. While looping,
        // attempts up to 3 (waits of 12 s or less) are left alone. Attempt 4 and later (waits of
        // 30 s or more) are run at once.
        assertEquals(HubReloadAction.NONE, HubReloadDecision.onTrigger(liveLoaded = true, loopActive = false, loopAttempt = 9))
        assertEquals(HubReloadAction.START_LOOP, HubReloadDecision.onTrigger(false, loopActive = false, loopAttempt = 0))
        assertEquals(HubReloadAction.NONE, HubReloadDecision.onTrigger(false, loopActive = true, loopAttempt = 3))
        assertEquals(HubReloadAction.KICK_NOW, HubReloadDecision.onTrigger(false, loopActive = true, loopAttempt = 4))

        // 실패하면: 보이는 타일은 그대로, 빈 화면이면 저장된 타일로.
        val cached = listOf(HubTile("t", "store", status = "active"))
        // null means keep what is shown. Saved tiles are used only when the screen is empty and
        // the cache is not.
        assertNull(HubReloadDecision.tilesOnFailure(cached, cached))
        assertEquals(cached, HubReloadDecision.tilesOnFailure(emptyList(), cached))
        assertNull(HubReloadDecision.tilesOnFailure(emptyList(), emptyList()))
    }

    @Test fun autoThemeIsLightFromEightToTwentyAndAFixedModeIgnoresTheHour() {
        // resolve returns true for dark. Auto is light for hours 8..19 and dark from 20 through 7.
        assertEquals(
            listOf(true, false, false, true),
            listOf(7, 8, 19, 20).map { ThemeSchedule.resolve(ThemeMode.Auto, it) },
        )
        assertTrue(ThemeSchedule.resolve(ThemeMode.Dark, 12))
        assertFalse(ThemeSchedule.resolve(ThemeMode.Light, 23))
    }

    @Test fun hubSubtitleShowsTheFeeInItsFormAndTakesTheTranslatedTemplate() {
        // The translator gets (key, fallback). Korean here just returns the fallback text.
        val ko: (String, String) -> String = { _, fallback -> fallback }
        assertEquals("객실에서 바로", hubSubtitle(null, true, ko))
        // true adds "부터" ("from"). The fee gets a ₩ sign and thousands separators.
        assertEquals("객실에서 바로 · 배달비 ₩3,000부터", hubSubtitle(3_000, true, ko))
        assertEquals("객실에서 바로 · 배달비 ₩12,500", hubSubtitle(12_500, false, ko))
        // A translated template replaces %s with the formatted fee.
        val en: (String, String) -> String = { key, fallback -> if (key == "kiosk.hub.subtitleFrom") "Delivery from %s" else fallback }
        assertEquals("Delivery from ₩3,000", hubSubtitle(3_000, true, en))
    }

    private companion object {
        /**
         * A fixed epoch base, so notice end times are absolute instants.
         */
        const val BASE = 1_700_000_000_000L
    }
}
