package kr.co.selraria.order.core

import android.app.UiModeManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowInsetsControllerCompat
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.feature.agent.NightModeSync
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * 허브 뒤의 데이터: 서버 대역의 타일·공지·상품이 동기화와 새로고침으로 허브에 오고, 언어·테마가 바뀌고,
 * 서버가 멎었다 돌아오면 허브가 다시 채워진다.
 */
class HubDataTest : KioskAppTest() {

    /** 앱을 띄우고 설치 후 설정 안내를 건너뛰어 허브에 선다. */
    private fun openHub() {
        host.launch()
        assertTrue(host.awaitText("나중에 하기"))
        host.tap("나중에 하기")
        assertTrue(host.awaitText("편의점"))
    }

    /** 기기 시간을 1초 단위로 [seconds] 만큼 흘린다(허브 재시도 대기처럼 긴 기다림용). */
    private fun skip(seconds: Int) = repeat(seconds) {
        // The real-time sleep lets I/O threads run. The Robolectric main looper and the Compose
        // clock are separate clocks and are both moved by one second.
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        host.compose.mainClock.advanceTimeBy(1_000)
    }

    @Test fun hubShowsTheServersTilesAndNoticesAndAContentPushBringsTheirChanges() {
        openHub()
        assertTrue(host.awaitText("배달비 ₩3,000부터"))
        val shown = host.texts()
        assertTrue(shown.containsAll(listOf("편의점", "K-뷰티", "웰니스", "준비 중", "셀라리아 호텔 서울", "객실에서 바로 · 배달비 ₩3,000부터")))
        assertTrue("셀라리아 키오스크에 오신 것을 환영합니다. 객실에서 바로 주문하세요." in shown)
        // 지난 공지는 서버가 내리지 않아도 보이지 않는다.
        assertFalse(shown.any { "신년 이벤트" in it })

        server.upsert("tiles", """{"id":"tile-kbeauty","titleI18n":{"ko":"K-뷰티 특가","en":"K-Beauty Sale"}}""")
        server.upsert("notices", """{"id":"notice-spa","origin":"site","messageI18n":{"ko":"스파가 새로 열었습니다","en":"The spa is open"},"sortOrder":0}""")
        server.upsert("products", """{"id":"p-honey-chip","nameI18n":{"ko":"허니버터칩 대용량","en":"Honey Butter Chips XL"}}""")
        host.push(mapOf("type" to "content"))
        assertTrue(host.awaitText("K-뷰티 특가"))
        assertTrue("스파가 새로 열었습니다" in host.texts())
        // 동기화는 바뀐 상품을 받아 서버에 새 버전으로 알린다.
        val ack = server.dump("syncAcks").last().jsonObject
        assertEquals("fcm", ack["syncType"]!!.jsonPrimitive.content)
        host.tap("편의점")
        // The catalog reads the product from the cache the content sync just filled.
        assertTrue(host.awaitText("허니버터칩 대용량", 5))
    }

    @Test fun anEndingNoticeLeavesTheTickerWhenItsEndPasses() {
        openHub()
        val endAt = Instant.now().plusSeconds(4)
        server.upsert("notices", """{"id":"notice-short","origin":"site","messageI18n":{"ko":"잠시 뒤 끝나는 공지"},"sortOrder":0,"endAt":"$endAt"}""")
        host.push(mapOf("type" to "content"))
        assertTrue(host.awaitText("잠시 뒤 끝나는 공지", 3))
        // 끝 시각은 실제 시계로, 만료 타이머의 잠은 기기 시간으로 흐른다: 둘 다 지나기를 기다린다.
        while (Instant.now() < endAt.plusMillis(500)) host.idle(1)
        // The expiry timer runs on device time, so there are up to six more one-second idles once
        // the real end has passed.
        repeat(6) { if ("잠시 뒤 끝나는 공지" in host.texts()) host.idle(1) }
        assertFalse("잠시 뒤 끝나는 공지" in host.texts())
    }

    @Test fun choosingEnglishShowsTheHubInEnglish() {
        openHub()
        assertTrue(host.awaitText("배달비 ₩3,000부터"))
        host.tap("Language")
        host.tap("English")
        host.idle(1)
        val shown = host.texts()
        assertTrue(
            shown.containsAll(
                listOf(
                    "Selraria Hotel Seoul", "Right to your room · Delivery from ₩3,000", "Convenience Store", "Wellness",
                    "COMING SOON", "Welcome to the Selraria kiosk. Order right from your room.", "🇺🇸",
                ),
            ),
        )
        assertFalse("편의점" in shown)
    }

    @Test fun autoThemeFollowsTheHourAndTheButtonFixesAMode() {
        // The default zone is process-wide. It is saved here and restored in finally so later
        // tests see the real zone.
        val zone = TimeZone.getDefault()
        // 야간 모드 맞추기는 프로세스마다 한 번 시도한 값을 기억한다: 같은 JVM 의 앞 테스트 몫을 지운다.
        NightModeSync.resetForTest()
        try {
            TimeZone.setDefault(zoneWhereItIs(12))
            openHub()
            assertEquals("light" to UiModeManager.MODE_NIGHT_NO, theme())
            // 1분 틱이 시각을 다시 읽으면 밤 테마로.
            TimeZone.setDefault(zoneWhereItIs(22))
            // 61 s passes at least one of the one-minute theme ticks.
            skip(61)
            host.idle(1)
            assertEquals("dark" to UiModeManager.MODE_NIGHT_YES, theme())
            // 허브의 밝기 버튼은 시간과 무관하게 밝은 화면으로 고정한다.
            host.compose.onNodeWithContentDescription("화면 밝기").performClick()
            host.idle(1)
            assertEquals("light" to UiModeManager.MODE_NIGHT_NO, theme())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun afterAnOutageTheHubShowsItsSavedTilesAndReloadsWhenTheServerAnswersAgain() {
        openHub()
        host.scenario.close()
        // The port is kept so the server comes back where the app already points.
        val port = server.port
        server.stop()
        try {
            openHub()
            // 서버 없이도 지난번 타일로 선다.
            assertTrue(host.texts().containsAll(listOf("편의점", "룸서비스")))
            // 빠른 재시도 네 번의 실패(3+6+9+12초 간격)가 지나 긴 대기에 들어간다. 실패는 실제 입출력 스레드에서
            // 나므로 기기 시간만 세지 않고 네 번째 실패 기록을 기다린다.
            for (second in 1..120) {
                // This stops once the fourth fast failure is logged under "NuruHub", with at most
                // 120 one-second steps. Counting device time alone can run ahead of the
                // real-thread failures.
                if (ShadowLog.getLogsForTag("NuruHub").any { "4/4" in it.msg }) break
                skip(1)
            }
            // The tile changes while the server is down, so only a reload after recovery can show
            // the new title.
            server.upsert("tiles", """{"id":"tile-roomservice","titleI18n":{"ko":"룸서비스 24시","en":"Room Service 24h"}}""")
        } finally {
            // This is in finally so the server comes back even when an assertion above fails.
            server.start(port)
        }
        // 다른 요청(문의 답변 푸시)이 서버의 답을 받으면 복구로 보고 긴 대기를 끊는다.
        host.push(mapOf("type" to "inquiry_answered"))
        // Nothing but the push's server answer ends the long wait here. Without the recovery kick,
        // the reload would wait out 30 s or more.
        assertTrue(host.awaitText("룸서비스 24시", 10))
    }

    /** 상태 표시줄 글자색(밝은 테마면 어두운 글자)과 OS 야간 모드. */
    private fun theme(): Pair<String, Int> {
        var lightBars = false
        // Light status-bar appearance means dark icons, which is what the light theme sets.
        host.scenario.onActivity { lightBars = WindowInsetsControllerCompat(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return (if (lightBars) "light" else "dark") to host.app.getSystemService(UiModeManager::class.java)!!.nightMode
    }

    /** 지금 시각이 현지 [hour] 시인 시간대. */
    private fun zoneWhereItIs(hour: Int): TimeZone {
        // The offset is the target hour minus the UTC hour, folded into -12..+14. For example, 22
        // at 03 UTC gives 19, which folds to -5.
        var offset = hour - ZonedDateTime.now(ZoneOffset.UTC).hour
        if (offset > 14) offset -= 24
        if (offset < -12) offset += 24
        return TimeZone.getTimeZone(ZoneOffset.ofHours(offset))
    }
}
