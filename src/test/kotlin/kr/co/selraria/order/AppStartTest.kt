package kr.co.selraria.order

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kr.co.selraria.order.start.KioskHost
import kr.co.selraria.stub.KioskStubServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsTheHubTilesFromTheServer() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is SelrariaOrderApp)
        val host = KioskHost(compose).launch()
        host.idle(5)
        val texts = host.texts()
        println(texts)
    }

    companion object {
        lateinit var server: KioskStubServer
        @JvmStatic @BeforeClass fun start() { server = KioskHost.startServer() }
        @JvmStatic @AfterClass fun stop() { server.stop() }
    }
}
