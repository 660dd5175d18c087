package kr.co.selraria.order.core.fcm

import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.core.notify.GuestAlertCenter
import kr.co.selraria.order.core.notify.InquiryAlertCenter
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** 푸시(FCM data)가 서비스 → 라우터 → 화면·스탠드인까지 가는 길. */
@Config(shadows = [PushMessagingTest.CountingAudioTrack::class])
class PushMessagingTest : KioskAppTest() {

    /**
     * 차임의 음 하나가 울릴 때마다 센다(AudioTrack.play). 16-bit PCM 쓰기는 단말처럼 다 받아들인다
     * (Robolectric 은 short[] 쓰기를 흉내 내지 않아 STATIC 트랙이 초기화되지 않는다).
     */
    @Implements(AudioTrack::class)
    class CountingAudioTrack : ShadowAudioTrack() {
        @Suppress("FunctionName", "UNUSED_PARAMETER")
        @Implementation protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size

        /**
         * Counts before delegating, so the shadow's own play state still updates.
         */
        @Implementation public override fun play() {
            plays.incrementAndGet()
            super.play()
        }

        /**
         * One counter is shared by every track and every test, so a test sets it to 0 before
         * counting.
         */
        companion object { val plays = AtomicInteger() }
    }

    private fun start() {
        // 알림 센터는 프로세스 전역이다: 앞 테스트의 알림을 닫고 시작한다.
        InquiryAlertCenter.dismiss()
        // dismiss takes the alert itself and clears only that one, so passing the current alert
        // clears whatever is shown.
        GuestAlertCenter.current.value?.let(GuestAlertCenter::dismiss)
        host.launch()
        host.idle(3)
        host.tap("나중에 하기")
        // 대기 화면이면 손님처럼 깨운다.
        if (host.texts().any { it.startsWith("화면을 터치해") }) host.tap("화면을 터치해")
        // 허브 타일이 뜰 때까지.
        repeat(20) { if ("편의점" !in host.texts()) host.idle(1) }
    }

    /**
     * Paths of all requests logged after the first count entries.
     */
    private fun pathsSince(count: Int) =
        server.dump("requests").drop(count).map { it.jsonObject["path"]!!.jsonPrimitive.content }

    @Test fun orderStatusPushShowsToastWithStatusAndPlaysChime() {
        start()
        server.upsert("orders", """{"id":"ord-9","orderNumber":"0009","orderMethod":"delivery","status":"received",
            "totalAmount":1000,"createdAt":"2026-01-01T00:00:00.000Z","tabletId":"tab-101","storeStates":[],"items":[]}""")
        server.setOrderStatus("0009", "dispatched")
        CountingAudioTrack.plays.set(0)
        // Snapshot so that pathsSince sees only requests caused by the push.
        val before = server.dump("requests").size

        // The prep minutes arrive as the string "12" and appear as "0009 · 조리 예상 약 12분".
        host.push(mapOf("type" to "order_status_changed", "status" to "dispatched", "orderNumber" to "0009", "estimatedPrepMinutes" to "12"))

        assertTrue(host.texts().containsAll(listOf("배차됨", "0009 · 조리 예상 약 12분")))
        // 두 음(E5 → C5)이 알람 트랙으로 울린다.
        repeat(50) { if (CountingAudioTrack.plays.get() < 2) Thread.sleep(100) }
        // The loop above polls for up to 50 × 100 ms of wall time. Exactly two plays are expected,
        // not at least two.
        assertEquals(2, CountingAudioTrack.plays.get())
        // The status push also makes the app fetch orders from the server.
        assertTrue("/v1/kiosk/orders" in pathsSince(before))

        // 5초 뒤 스스로 닫힌다.
        compose.mainClock.advanceTimeBy(5_100)
        // Idling after the 5.1 s clock advance lets the screen drop the closed toast.
        host.idle(1)
        assertFalse("배차됨" in host.texts())

        // 완료된 주문에는 조리 예상 시간을 붙이지 않는다.
        host.push(mapOf("type" to "order_status_changed", "status" to "delivered", "orderNumber" to "0009", "estimatedPrepMinutes" to "12"))
        val texts = host.texts()
        assertTrue(texts.containsAll(listOf("완료", "0009")))
        assertFalse(texts.any { "조리 예상" in it })
    }

    @Test fun contentPushMakesTheHubShowTheChangedTiles() {
        start()
        assertTrue("편의점" in host.texts())
        server.upsert("tiles", """{"id":"tile-convenience","titleI18n":{"ko":"심야 편의점","en":"Late-night store"}}""")

        host.push(mapOf("type" to "content"))
        host.idle(2)

        val texts = host.texts()
        assertTrue("심야 편의점" in texts)
        // texts holds whole strings, so the exact "편의점" is absent once the tile reads "심야 편의점".
        assertFalse("편의점" in texts)
    }

    @Test fun inquiryAnsweredPushShowsTheAnswerAlert() {
        start()
        server.upsert("inquiries", """{"id":"inq-7","tabletId":"tab-101","roomId":"room-1201","topic":"facility","body":"조식은 몇 시부터인가요?",
            "lang":"ko","status":"waiting","answerRead":false,"createdAt":"2099-01-01T00:00:00.000Z"}""")
        server.answerInquiry("inq-7", "조식은 7시부터입니다.")

        host.push(mapOf("type" to "inquiry_answered"))
        host.idle(1)

        assertTrue(host.texts().containsAll(listOf("문의하신 내용에 답변이 도착했습니다", "조식은 7시부터입니다.")))
    }

    @Test fun unknownPushIsLoggedAndChangesNothing() {
        start()
        host.idle(2)
        val texts = host.texts()
        val before = server.dump("requests").size

        // Only the receipt log and the unchanged screen and request log show that this push
        // arrived.
        host.push(mapOf("type" to "promo_banner"))

        assertEquals("promo_banner", FcmReceiptLog.lastReceipt(host.app)?.type)
        assertEquals(texts, host.texts())
        // Any hub, order, inquiry or sync request after the push would count as a reload.
        val reloads = pathsSince(before).filter { p -> listOf("/hub", "/orders", "/inquiries", "/sync/").any { it in p } }
        assertEquals(emptyList<String>(), reloads)
    }

    @Test fun newTokenIsRegisteredWithTheServer() {
        start()
        // The service is created directly and given a token by hand, with no real FCM involved.
        val service = Robolectric.buildService(OrderMessagingService::class.java).create().get()

        service.onNewToken("fcm-token-1")
        host.idle(2)

        val tablet = server.dump("tablets").first { it.jsonObject["tabletId"]!!.jsonPrimitive.content == "tab-101" }.jsonObject
        assertEquals("fcm-token-1", tablet["fcmToken"]!!.jsonPrimitive.content)
        // The registrar's status records which path registered the token.
        assertEquals("등록됨(onNewToken)", FcmTokenRegistrar.status)
    }
}
