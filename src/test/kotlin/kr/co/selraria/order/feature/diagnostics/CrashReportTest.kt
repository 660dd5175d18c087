package kr.co.selraria.order.feature.diagnostics

import kr.co.selraria.order.SelrariaOrderApp
import kr.co.selraria.order.start.KioskAppTest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * A crash in one run is reported to the server on the next start and shown as the crash banner.
 * One app test per class: CrashRecorder binds to the first app of the JVM.
 */
class CrashReportTest : KioskAppTest() {
    companion object {
        /**
         * Errors that CrashRecorder passes on to the handler it wrapped.
         */
        private val passedOn = mutableListOf<Throwable>()
        private var before: Thread.UncaughtExceptionHandler? = null

        /** Android's own handler (the one that ends the process) stands behind CrashRecorder's; here it only keeps the error. */
        @JvmStatic @BeforeClass fun systemHandler() {
            // Must run before the app is created, so the recorder wraps this handler and not the
            // JVM's default.
            before = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        }

        /**
         * Puts the JVM's handler back so later classes are not affected.
         */
        @JvmStatic @AfterClass fun restoreHandler() { Thread.setDefaultUncaughtExceptionHandler(before) }
    }

    /**
     * Closes the activity and runs the application's onCreate again, standing in for a new process
     * in the same JVM.
     */
    private fun nextStart() {
        host.scenario.close()
        (host.app as SelrariaOrderApp).onCreate()
        host.launch()
        host.idle(3)
    }

    @Test fun aCrashIsReportedOnTheNextStartAndShownUntilDismissed() {
        host.launch()
        host.tap("나중에 하기")
        // The crash happens on another thread; join makes sure the handler chain has run before
        // checking.
        Thread({ throw IllegalStateException("boom in worker") }, "worker").apply { start(); join() }
        assertEquals("boom in worker", passedOn.single().message)

        nextStart()
        val sent = server.dump("diagnostics").map { it.toString() }
        assertTrue(sent.toString(), sent.any { "APP_CRASH prev" in it && "boom in worker" in it && "screen=hub" in it })
        assertTrue(sent.any { "\"app_started\"" in it && "crash:IllegalStateException" in it })
        // The banner shows the class of the previous crash.
        assertTrue(host.texts().toString(), host.texts().any { it.startsWith("지난 다운: java.lang.IllegalStateException") })

        host.tap("닫기")
        assertFalse(host.texts().any { it.startsWith("지난 다운") })
        // Once dismissed, the banner stays gone after another start.
        nextStart()
        assertFalse(host.texts().any { it.startsWith("지난 다운") })
    }
}
