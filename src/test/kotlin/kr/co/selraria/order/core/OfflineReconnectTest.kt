package kr.co.selraria.order.core

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * 망이 끊기면 허브에 안내 띠가 서고, 돌아와 자리 잡으면 띠가 내려가며 전체를 다시 받는다.
 * NetworkMonitor 는 프로세스에서 한 번만 콜백을 다므로 이 클래스는 앱을 한 번만 띄운다.
 */
class OfflineReconnectTest : KioskAppTest() {

    @Test fun anOfflineSpellShowsTheBannerAndTheReturnReloadsTheHub() {
        // The app launches only once in this class, because the network callback is registered
        // once per process.
        host.launch()
        assertTrue(host.awaitText("나중에 하기"))
        host.tap("나중에 하기")
        assertTrue(host.awaitText("K-푸드"))
        assertFalse("인터넷 연결이 원활하지 않습니다" in host.texts())

        host.setOnline(false)
        // The banner shows at once when the link drops. Only the return waits to settle.
        host.idle(1)
        assertTrue("인터넷 연결이 원활하지 않습니다" in host.texts())
        // The tile changes while offline, so only the reconnect reload can bring the new title.
        server.upsert("tiles", """{"id":"tile-kfood","titleI18n":{"ko":"K-푸드 야식","en":"K-Food Late"}}""")

        // 5초 자리 잡은 뒤 한 번 전체를 다시 받는다.
        host.setOnline(true)
        assertTrue(host.awaitText("K-푸드 야식"))
        assertFalse("인터넷 연결이 원활하지 않습니다" in host.texts())
        // The reload after reconnect is acknowledged with its own sync type.
        assertEquals("reconnect", server.dump("syncAcks").last().jsonObject["syncType"]!!.jsonPrimitive.content)
    }
}
