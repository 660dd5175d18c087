/*
 * Shares one KioskStubServer across each test class, started before its first test and stopped
 * after its last, while each test gets its own empty compose rule and a KioskHost built on it.
 */
package kr.co.selraria.order.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kr.co.selraria.stub.KioskStubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the tests that run the whole app under Robolectric against the kiosk-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [OwnerInstallSession::class])
abstract class KioskAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Lazy, so the host is built on first use in a test, after JUnit has applied the rule.
     */
    val host by lazy { KioskHost(compose) }
    val server get() = Companion.server

    companion object {
        lateinit var server: KioskStubServer

        @JvmStatic @BeforeClass fun startServer() { server = KioskHost.startServer() }

        @JvmStatic @AfterClass fun stopServer() { server.stop() }
    }
}
