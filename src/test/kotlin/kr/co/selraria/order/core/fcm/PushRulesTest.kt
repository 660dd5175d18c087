/*
 * Checks the pure rules behind push handling on the plain JVM. PushRouter is run against a
 * recorder that implements PushTargets. GuestAlertPolicy decides which order statuses announce,
 * and GuestAlertCenter and InquiryAlertCenter are process-wide objects holding the current alert.
 * JitteredSync is given an injected sleep and a failing action, and SyncJitter's delays and
 * KioskTopics' subscription choices are checked directly. The inquiry test resets its center
 * first, and the guest-alert test ends by dismissing its last alert, so neither leaves an alert
 * behind for later tests.
 */
package kr.co.selraria.order.core.fcm

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kr.co.selraria.order.core.network.RoomInquiry
import kr.co.selraria.order.core.notify.GuestAlertCenter
import kr.co.selraria.order.core.notify.GuestAlertPolicy
import kr.co.selraria.order.core.notify.InquiryAlertCenter
import kr.co.selraria.order.core.sync.JitteredSync
import kr.co.selraria.order.core.sync.SyncJitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 푸시 라우팅과 손님 알림이 기대는 규칙들(안드로이드 없이). */
class PushRulesTest {

    /** 라우터가 부른 대상을 순서대로 적는다. */
    private class Recorder : PushTargets {
        /**
         * Calls in the order the router made them, with order arguments rendered inline.
         */
        val calls = mutableListOf<String>()
        override suspend fun sync() { calls += "sync" }
        override suspend fun syncDeferred() { calls += "syncDeferred" }
        override suspend fun commands() { calls += "commands" }
        override suspend fun content() { calls += "content" }
        override suspend fun inquiries() { calls += "inquiries" }
        override suspend fun appUpdate() { calls += "appUpdate" }
        override suspend fun orders(status: String?, orderNumber: String?, prepMinutes: Int?) {
            calls += "orders($status,$orderNumber,$prepMinutes)"
        }
    }

    /**
     * Routes one data map into a fresh recorder, blocking until routing ends, and returns its
     * calls.
     */
    private fun route(vararg data: Pair<String, String>) = Recorder().also { runBlocking { PushRouter.route(mapOf(*data), it) } }.calls

    @Test fun routerSendsEachTypeToItsTarget() {
        // 명령 푸시는 동기화를 마친 뒤 명령을 처리한다.
        assertEquals(listOf("sync", "commands"), route("type" to "command"))
        // A sync push calls only syncDeferred, never sync directly.
        assertEquals(listOf("syncDeferred"), route("type" to "sync"))
        assertEquals(listOf("content"), route("type" to "content"))
        assertEquals(listOf("inquiries"), route("type" to "inquiry_answered"))
        assertEquals(listOf("appUpdate"), route("type" to "app_update"))
        assertEquals(
            listOf("orders(preparing,A-12,15)"),
            route("type" to "order_status_changed", "status" to "preparing", "orderNumber" to "A-12", "estimatedPrepMinutes" to "15"),
        )
        // 정수가 아닌 예상 시간은 버리고 알림은 그대로 간다.
        assertEquals(listOf("orders(delivered,null,null)"), route("type" to "order_status_changed", "status" to "delivered", "estimatedPrepMinutes" to "15.5"))
        // 모르는 type·type 없음은 아무것도 부르지 않는다.
        assertEquals(emptyList<String>(), route("type" to "promo_banner"))
        // A map without a type key calls nothing.
        assertEquals(emptyList<String>(), route("status" to "preparing"))
    }

    @Test fun orderAlertsSkipNoShowAndUnknownStatusesAndDismissOnlyTheirOwnAlert() {
        // Blank, null, no_show and unknown statuses stay silent. Note that "ready" is silent while
        // "ready_for_pickup" announces.
        for (silent in listOf(null, "", "  ", "no_show", "ready", "weird")) assertFalse(silent.toString(), GuestAlertPolicy.announces(silent))
        for (loud in listOf("received", "preparing", "dispatched", "delivering", "ready_for_pickup", "delivered", "cancelled", "rejected")) {
            assertTrue(loud, GuestAlertPolicy.announces(loud))
        }

        // The third argument is the prep minutes; null is passed where none apply.
        GuestAlertCenter.announce("preparing", "A-1", 8)
        val first = GuestAlertCenter.current.value!!
        assertEquals(listOf("A-1", "preparing"), listOf(first.orderNumber, first.status))
        // 알리지 않는 상태는 보이는 알림을 건드리지 않는다.
        GuestAlertCenter.announce("no_show", "A-1", null)
        GuestAlertCenter.announce("mystery", "A-1", null)
        assertEquals(first, GuestAlertCenter.current.value)
        // 같은 주문·상태가 다시 와도 새 알림이다: 옛 알림의 해제(토스트 타이머)는 새 알림을 지우지 않는다.
        GuestAlertCenter.announce("preparing", "A-1", 8)
        val second = GuestAlertCenter.current.value!!
        GuestAlertCenter.dismiss(first)
        // second is not equal to first though its order and status match, so dismiss(first) leaves
        // it showing.
        assertEquals(second, GuestAlertCenter.current.value)
        GuestAlertCenter.dismiss(second)
        assertNull(GuestAlertCenter.current.value)
    }

    /**
     * Builds an inquiry that is already answered; read marks it as read on the server.
     */
    private fun answered(id: String, at: String, read: Boolean = false) =
        RoomInquiry(id, "facility", "질문 $id", "answered", "답변 $id", at, read, "2025-01-05T02:40:00.000Z")

    @Test fun answerAlertRingsOnceForEachNewAnswerAndClearsWhenRead() {
        // Clears the center's remembered alerts and chime count from earlier tests in this JVM.
        InquiryAlertCenter.resetForTest()
        val old = answered("q1", "2025-01-05T03:00:00.000Z")
        val readOnServer = answered("q0", "2025-01-05T04:00:00.000Z", read = true)

        InquiryAlertCenter.onInquiries(listOf(old, readOnServer))
        // Only the unread q1 alerts; q0, read on the server, does not.
        assertEquals("q1", InquiryAlertCenter.current.value?.inquiryId)
        assertEquals(1, InquiryAlertCenter.chimeCountForTest)
        // 같은 목록이 다시 와도(재조회) 다시 울리지 않는다.
        InquiryAlertCenter.onInquiries(listOf(old, readOnServer))
        assertEquals(1, InquiryAlertCenter.chimeCountForTest)

        // 새 답변은 가장 최근 것으로 알리고 미확인 수를 센다.
        val fresh = answered("q2", "2025-01-06T01:00:00.000Z")
        // q2 has the latest answer time, so it is shown. Unread count 2 means q1 and q2, since q0
        // is read.
        InquiryAlertCenter.onInquiries(listOf(old, fresh, readOnServer))
        assertEquals(listOf("q2", "답변 q2", "2"), InquiryAlertCenter.current.value!!.let { listOf(it.inquiryId, it.answerBody, it.unreadCount.toString()) })
        assertEquals(2, InquiryAlertCenter.chimeCountForTest)

        // 키오스크에서 읽으면 그 알림은 닫히고, 다음 조회도 이미 알린 q1 을 다시 띄우지 않는다.
        InquiryAlertCenter.markReadLocally(listOf("q2"))
        assertNull(InquiryAlertCenter.current.value)
        InquiryAlertCenter.onInquiries(listOf(old, fresh, readOnServer))
        assertNull(InquiryAlertCenter.current.value)
        assertEquals(2, InquiryAlertCenter.chimeCountForTest)
    }

    /**
     * The injected sleep records each delay, and only the first sleep waits on the gate, holding
     * the first trigger in its initial delay. The action always throws.
     */
    @Test fun jitteredSyncJoinsTriggersDuringTheDelayAndRetriesWithBackoff() = runBlocking {
        val sleeps = mutableListOf<Long>()
        val gate = CompletableDeferred<Unit>()
        var runs = 0
        val sync = JitteredSync("device-1", { ms -> sleeps += ms; if (sleeps.size == 1) gate.await() }, { runs++; error("server down") })

        val first = async { sync.trigger() }
        // Lets the async start and suspend at the gate before the second trigger.
        yield()
        // 첫 지연 중의 트리거는 합류만 한다.
        assertFalse(sync.trigger())
        gate.complete(Unit)
        // The leading trigger returns true even though every run failed: the result tells leading
        // from joining, not success.
        assertTrue(first.await())

        // 실패(예외 포함)는 두 번까지 다시: 세 번 돌고, 지연은 기기 시드로 정해진다.
        assertEquals(3, runs)
        // Each run after the first is preceded by a retry sleep, and no sleep follows the last
        // failure, so there are three sleeps for three runs.
        assertEquals(
            listOf(SyncJitter.initialDelayMs("device-1", 20_000L), SyncJitter.retryDelayMs("device-1", 1), SyncJitter.retryDelayMs("device-1", 2)),
            sleeps,
        )
    }

    @Test fun jitterIsFixedPerDeviceWithinItsWindowAndBacksOff() {
        val seeds = (1..200).map { "android-$it" }
        val delays = seeds.map { SyncJitter.initialDelayMs(it, 20_000L) }
        // Every delay lies in [0, 20 000) ms.
        assertTrue(delays.all { it in 0 until 20_000L })
        // A second computation gives the same list, so each seed's delay is fixed.
        assertEquals(delays, seeds.map { SyncJitter.initialDelayMs(it, 20_000L) })
        // 기기마다 흩어진다.
        assertTrue(delays.toSet().size > 150)
        // A zero window gives a zero delay.
        assertEquals(0L, SyncJitter.initialDelayMs("android-1", 0))
        for (attempt in 1..3) {
            // The base doubles per attempt: 1×, 2×, 4× RETRY_BASE_MS. Each delay lies in [base,
            // base + RETRY_BASE_MS).
            val base = SyncJitter.RETRY_BASE_MS shl (attempt - 1)
            assertTrue(SyncJitter.retryDelayMs("android-1", attempt) in base until base + SyncJitter.RETRY_BASE_MS)
        }
    }

    @Test fun topicActionFollowsTheActiveSite() {
        // The first argument is the subscribed site and the second the active one. Equal or
        // both-null values reaffirm with a status label, a null active site clears, and otherwise
        // the subscription moves.
        assertEquals(KioskTopics.Action.Reaffirm("구독 없음"), KioskTopics.actionFor(null, null))
        assertEquals(KioskTopics.Action.Reaffirm("구독됨"), KioskTopics.actionFor("7", "7"))
        assertEquals(KioskTopics.Action.Clear("7"), KioskTopics.actionFor("7", null))
        assertEquals(KioskTopics.Action.Move(null, "8"), KioskTopics.actionFor(null, "8"))
        assertEquals(KioskTopics.Action.Move("7", "8"), KioskTopics.actionFor("7", "8"))
        // The topic name is the site id after a fixed prefix.
        assertEquals("kiosk_site_8", KioskTopics.forSite("8"))
    }
}
