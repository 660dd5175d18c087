package kr.co.selraria.order.start

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.GraphicsMode

/**
 * The start: SelrariaOrderApp and MainActivity under Robolectric against the kiosk-server stand-in,
 * driven by plain steps, one a line, from the file named by -Dkiosk.steps or from standard input:
 *   screen | tap TEXT | hold [TEXT] | type TEXT | say PHRASE | back | wait SECONDS | push key=value ... | shot FILE.png
 *   online true|false | power true|false | owner | server provision ANDROID_ID | server revoke | # comment
 * The device has a speech recognition engine and the microphone allowed.
 * (Robolectric boots its sandbox only from a JUnit runner, so [main] runs this class through JUnitCore.)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart : KioskAppTest() {
    /**
     * The whole session runs as this one test, so that it runs inside the Robolectric sandbox.
     */
    @Test fun run() {
        host.speechEngine()
        // The start's device is the stand-in's seeded tablet: `server` steps that name no device go to it.
        server.command("provision ${KioskHost.ANDROID_ID}")
        host.launch()
        // Read one step at a time, so that steps can also be typed while the app runs.
        val steps = System.getProperty("kiosk.steps")?.let { File(it).readLines().asSequence() }
            ?: generateSequence(::readLine)
        for (raw in steps) {
            val line = raw.trim()
            // Blank lines and # comments are skipped before they are echoed.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // The line is split only once: the command, then the rest, spaces included, as its
            // argument.
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A failing step prints the first line of its message, and the steps go on.
            runCatching {
                when (cmd) {
                    "screen" -> host.texts().forEach { println("  $it") }
                    "tap" -> host.tap(arg)
                    "hold" -> host.longPress(arg.ifEmpty { null })
                    "type" -> host.type(arg)
                    "say" -> host.say(arg)
                    "online" -> host.setOnline(arg.toBoolean()).also { host.idle(1) }
                    "power" -> host.setPlugged(arg.toBoolean())
                    "owner" -> host.deviceOwner()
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
        @JvmStatic fun main(args: Array<String>) {
            // An optional first argument is the path of the steps file.
            args.firstOrNull()?.let { System.setProperty("kiosk.steps", it) }
            // Robolectric needs a JUnit runner, so the class runs through JUnitCore.
            val result = JUnitCore.runClasses(KioskStart::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code reports whether the run passed.
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
