package kr.co.selraria.order.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kr.co.selraria.stub.KioskStubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: SelrariaOrderApp and MainActivity under Robolectric against the kiosk-server stand-in,
 * driven by plain steps, one a line, from the file named by -Dkiosk.steps or from standard input:
 *   screen | tap TEXT | type TEXT | back | wait SECONDS | push key=value ... | shot FILE.png
 *   server provision ANDROID_ID | server revoke | # comment
 * (Robolectric boots its sandbox only from a JUnit runner, so [main] runs this class through JUnitCore.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class KioskStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val host = KioskHost(compose).launch()
        val steps = System.getProperty("kiosk.steps")?.let { File(it).readLines() }
            ?: generateSequence(::readLine).toList()
        val script = steps.ifEmpty { listOf("screen") }
        for (raw in script) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            runCatching {
                when (cmd) {
                    "screen" -> host.texts().forEach { println("  $it") }
                    "tap" -> host.tap(arg)
                    "type" -> host.type(arg)
                    "back" -> host.back()
                    "wait" -> host.idle(arg.toLongOrNull() ?: 1)
                    "push" -> host.push(arg.split(" ").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") })
                    "shot" -> host.screenshot(File(arg.ifEmpty { "kiosk.png" })).also { println("  saved ${File(arg).absolutePath}") }
                    "server" -> server.command(arg).also { println("  $it") }
                    else -> println("  unknown step")
                }
            }.onFailure { println("  failed: ${it.message?.lineSequence()?.firstOrNull()}") }
        }
    }

    companion object {
        lateinit var server: KioskStubServer

        @JvmStatic @BeforeClass fun startServer() { server = KioskHost.startServer() }

        @JvmStatic @AfterClass fun stopServer() { server.stop() }

        @JvmStatic fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("kiosk.steps", it) }
            val result = JUnitCore.runClasses(KioskStart::class.java)
            result.failures.forEach { println(it.trace) }
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
