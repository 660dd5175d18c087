package kr.co.selraria.order

import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : KioskAppTest() {
    /**
     * The start as a new user runs it: the stand-in already knows the start's device (room 1201), so the
     * app passes provisioning by itself and stops at the setup notice; skipping it leads to the hub.
     */
    @Test fun startReachesTheHubWithTheServersTiles() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is SelrariaOrderApp)
        host.launch()
        host.idle(2)
        host.tap("나중에 하기")
        host.idle(3)
        val titles = server.dump("tiles").map { it.jsonObject }.sortedBy { it["sortOrder"]!!.jsonPrimitive.content.toInt() }
            .map { it["titleI18n"]!!.jsonObject["ko"]!!.jsonPrimitive.content }
        val texts = host.texts()
        // The server's first tiles, as many as the first screen holds (the rest scroll in).
        val shown = texts.filter { it in titles }.toSet()
        assertTrue(texts.toString(), shown.size >= 5 && shown == titles.take(shown.size).toSet())
    }
}
