/*
 * Runs the whole kiosk app through the host driver and test server inherited from KioskAppTest,
 * checking heartbeat contents, remote commands, the silent update and the admin PIN dialog end to
 * end. Commands are queued on the server and reach the app either at launch or when a push of type
 * "command" is delivered; command then reads that command's server record so a test can check the
 * status the app acked. start launches the app, taps away the first prompt and, if the
 * touch-to-start screen shows, taps through it before letting the app settle.
 */
package kr.co.selraria.order.feature.agent

import android.media.AudioManager
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 에이전트 루프(heartbeat·원격 명령·자동 업데이트)와 관리자 PIN 을 스탠드인에 대고 앱 그대로 돌린다. */
class DeviceAgentTest : KioskAppTest() {
    /**
     * Commands are queued under this device id; the heartbeat reports its tablet as tab-101.
     */
    private val device = "a1b2c3d4e5f60718"

    private fun start() {
        host.launch()
        host.idle(3)
        host.tap("나중에 하기")
        // The touch-to-start screen may not be up yet, so it is tapped only when shown.
        if (host.texts().any { it.startsWith("화면을 터치해") }) host.tap("화면을 터치해")
        host.idle(2)
    }

    /**
     * single fails the test if the id is missing from the dump or appears more than once.
     */
    private fun command(id: String): JsonObject = server.dump("commands").map { it.jsonObject }.single { it.str("id") == id }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    @Test fun heartbeatCarriesHealthAndQueuedCommandsRunAndAreAcked() {
        val message = server.queueCommand(device, "show_message", mapOf("message" to "점검 안내입니다"))
        // The command is queued before launch, so it runs on the pull that follows the first
        // heartbeat.
        start()

        val beat = server.dump("heartbeats").map { it.jsonObject }.last()
        assertEquals("tab-101", beat.str("tabletId"))
        assertEquals("2.3.89", beat.str("appVersion"))
        assertEquals("robolectric", beat.str("manufacturer"))
        assertEquals("none", beat.str("lockTaskState"))
        assertTrue(host.texts().contains("점검 안내입니다"))
        assertEquals("completed", command(message).str("status"))

        // 푸시로 온 명령은 IO 스레드에서 돈다: 창 밝기도 그 길로 바뀌어야 한다.
        val volume = server.queueCommand(device, "set_volume", mapOf("level" to "40"))
        val brightness = server.queueCommand(device, "set_brightness", mapOf("level" to "30"))
        host.push(mapOf("type" to "command"))
        val audio = host.app.getSystemService(AudioManager::class.java)!!
        // The level is a percentage of the stream maximum with integer division: 40 * max / 100.
        assertEquals(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Brightness level 30 becomes a window screenBrightness of 0.3.
        host.scenario.onActivity { assertEquals(0.3f, it.window.attributes.screenBrightness, 0.001f) }
        assertEquals("completed", command(volume).str("status"))
        assertEquals("completed", command(brightness).str("status"))
    }

    @Test fun wakeScreenLeavesTheIdleAds() {
        start()
        // Waits up to 100 idle steps for the touch-to-start screen to appear.
        repeat(100) { if (host.texts().none { it.startsWith("화면을 터치해") }) host.idle(1) }
        assertTrue(host.texts().any { it.startsWith("화면을 터치해") })
        val wake = server.queueCommand(device, "wake_screen")
        host.push(mapOf("type" to "command"))
        host.idle(1)
        // The shown texts are passed as the failure message.
        assertFalse(host.texts().toString(), host.texts().any { it.startsWith("화면을 터치해") })
        assertEquals("completed", command(wake).str("status"))
    }

    @Test fun updateAppDownloadsTheReleaseAndInstallsItThroughThePackageInstaller() {
        // 기기 소유자면 확인 창 없이 설치된다.
        host.deviceOwner()
        host.launch()
        host.idle(3)
        server.upsert("appRelease", """{"versionName":"2.3.90","versionCode":20390,"apk":"releases/selraria-order-2.3.90.apk"}""")
        val update = server.queueCommand(device, "update_app")

        host.push(mapOf("type" to "command"))
        host.idle(3)

        // The download must have opened exactly one installer session, for this app's package.
        val session = host.app.packageManager.packageInstaller.allSessions.single()
        assertEquals(host.app.packageName, session.appPackageName)
        val apk = File(host.app.cacheDir, "${SilentAppUpdater.UPDATE_DIR}/update.apk")
        // The saved update file holds the body the server returned for the release's apk path.
        assertEquals("placeholder apk: releases/selraria-order-2.3.90.apk", apk.readText())
        assertEquals("completed", command(update).str("status"))
    }

    @Test fun adminPinIsCheckedOnTheServerThenOfflineWithItsLockout() {
        start()
        host.longPress()
        assertTrue(host.texts().contains("관리자 PIN"))

        host.type("1111")
        host.tap("확인")
        // 1111 is refused while the server is reachable.
        assertTrue(host.texts().contains("PIN이 올바르지 않습니다"))
        host.type("2468")
        host.tap("확인")
        assertTrue(host.texts().containsAll(listOf("키오스크 관리", "단말: tab-101")))
        host.tap("닫기")

        // 서버에 닿지 않으면 서버가 맞다고 한 PIN 을 캐시로 확인하고, 다섯 번 틀리면 맞는 PIN 도 막는다.
        val port = server.port
        server.stop()
        try {
            host.longPress()
            host.type("2468")
            host.tap("확인")
            assertTrue(host.texts().contains("키오스크 관리"))
            host.tap("닫기")
            host.longPress()
            // Five wrong PINs while offline trigger the lockout.
            repeat(5) {
                host.type("1111")
                host.tap("확인")
            }
            host.type("2468")
            host.tap("확인")
            // After the lockout even the PIN the server accepted earlier is refused.
            assertTrue(host.texts().contains("시도 횟수를 초과했습니다. 네트워크가 연결되면 다시 시도할 수 있습니다"))
            assertFalse(host.texts().contains("키오스크 관리"))
        } finally {
            server.start(port)
        }
    }
}
