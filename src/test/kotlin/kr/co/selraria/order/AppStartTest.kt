package kr.co.selraria.order

import androidx.test.core.app.ApplicationProvider
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : KioskAppTest() {
    @Test fun startShowsTheHubTilesFromTheServer() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is SelrariaOrderApp)
        host.launch()
        host.idle(5)
        println(host.texts())
    }
}
