package kr.co.selraria.order.feature.provisioning

import kr.co.selraria.order.start.KioskAppTest
import kr.co.selraria.order.start.KioskHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device's first steps against the stand-in: provisioning, room, setup notice, hub; and back when revoked. */
class ProvisioningTest : KioskAppTest() {

    /**
     * The registration screen shows the id in groups of four: "5e7a1b2c3d4e5f60" reads as
     * "5e7a-1b2c-3d4e-5f60".
     */
    @Test fun newDeviceWaitsForItsRegistrationAndRoomThenShowsTheServersHub() {
        val id = "5e7a1b2c3d4e5f60"
        host.launch(id)
        var texts = host.texts()
        assertTrue(texts.toString(), "5e7a-1b2c-3d4e-5f60" in texts && texts.any { it.startsWith("아직 등록되지 않았습니다") })

        // The operator registers the device without a room: the app keeps the key and asks for the room.
        server.addTablet(id)
        host.tap("등록 확인")
        host.idle(2)
        assertTrue(host.texts().toString(), "객실 배정이 필요합니다" in host.texts())

        server.assignRoom(id, "room-1202")
        host.tap("배정 확인")
        host.idle(2)
        // Dismisses the setup notice so that the hub is shown.
        host.tap("나중에 하기")
        host.idle(3)
        texts = host.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("편의점", "K-푸드", "웰니스", "조식은 07:00–10:00 2층 레스토랑에서 제공됩니다.")))
        // The language list is the server's two, not the app's built-in five.
        host.tap("Language")
        texts = host.texts()
        assertTrue(texts.toString(), "English" in texts && "日本語" !in texts)
    }

    @Test fun revokedKeyBringsProvisioningBack() {
        host.launch()
        host.idle(2)
        host.tap("나중에 하기")
        host.idle(3)
        server.revokeTablet(KioskHost.ANDROID_ID)
        // A guest opens the orders three times; each load is refused, and the app counts refusals 5 s apart.
        repeat(3) { i ->
            if (i > 0) {
                host.back()
                // This is real time rather than device time, so the three refused loads land more
                // than 5 s apart.
                Thread.sleep(5_500)
            }
            host.tap("주문내역")
        }
        host.idle(2)
        val texts = host.texts()
        // The seeded ANDROID_ID "a1b2c3d4e5f60718" is shown grouped as "a1b2-c3d4-e5f6-0718".
        assertTrue(texts.toString(), "단말 등록이 필요합니다" in texts && "a1b2-c3d4-e5f6-0718" in texts)
        assertFalse(texts.toString(), "편의점" in texts)
    }
}
