package kr.co.selraria.order.start

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.TimeUnit
import kr.co.selraria.order.MainActivity
import kr.co.selraria.order.core.fcm.OrderMessagingService
import kr.co.selraria.order.feature.hub.HubTapGuard
import kr.co.selraria.order.feature.hub.RecentHubMenu
import kr.co.selraria.stub.KioskStubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The host's part of a run under Robolectric, for the start and the tests: the kiosk-server stand-in,
 * a device that reads as an emulator with an ANDROID_ID, MainActivity launched as Android would,
 * and plain steps on it (tap, type, back, wait, push, print the screen, screenshot).
 */
class KioskHost(val compose: ComposeTestRule) {
    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** [emulator] false: the device reads as a real tablet (the app then picks its payment port otherwise). */
    fun launch(androidId: String = ANDROID_ID, emulator: Boolean = true): KioskHost {
        // The fingerprint alone decides whether the device reads as an emulator or as a real
        // tablet.
        ShadowBuild.setFingerprint(if (emulator) "generic/sdk_gphone/emulator:15/robolectric" else "samsung/gts9wifi/gts9wifi:14/robolectric")
        // The app identifies the device by the ANDROID_ID in secure settings.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        setOnline(true)
        // Tests of one class share a JVM, so Kotlin objects outlive the previous test's app. The hub's tap guard
        // (taps right after the hub closed, on an uptime clock that starts again each test) and its recent tile
        // would start fresh in a new process.
        HubTapGuard.markClosed(HubTapGuard.NEVER_CLOSED)
        RecentHubMenu.reset()
        // Started as a launcher would start it, with ACTION_MAIN sent to the activity.
        scenario = ActivityScenario.launch(
            Intent(Intent.ACTION_MAIN).setComponent(ComponentName(app, MainActivity::class.java)),
        )
        idle(2)
        return this
    }

    /** The device's default network, as Android reports it (INTERNET + VALIDATED when online). */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Offline means the active network has no capabilities, not that there is no network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Registered callbacks are told as well, so listeners see the change and not only later
        // reads.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Lets the main looper run for [seconds] of device time while the app's I/O threads work. Compose's own
     * clock (delays in LaunchedEffect: the minute tick, the reconnect settle) moves on with it.
     */
    fun idle(seconds: Long) {
        // Ten 100 ms steps make up a second, and at least one step always runs; idle(2) is 20
        // steps, about 0.6 s of real sleep.
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            // Device time does not wait for background threads, so a short real sleep gives I/O a
            // chance to finish.
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            // The Compose clock moves in step with the looper, so delays in effects elapse too.
            compose.mainClock.advanceTimeBy(100)
        }
        compose.waitForIdle()
    }

    /**
     * The first node showing [text]: exactly, else in part, else in its content description (icon buttons).
     * One that a lazy list holds past its edge, or a scrolling container shows only in part, is scrolled into
     * view first, as a finger would.
     */
    private fun find(text: String): SemanticsNode {
        // Matchers are tried in order of preference: exact text, then part of the text, then
        // content description.
        val matchers = listOf(hasText(text), hasText(text, substring = true), hasContentDescription(text, substring = true))
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Lists are scrolled only when no matcher finds a node already present; a failed scroll to
        // a node just moves on to the next try.
        val matcher = matchers.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
            ?: lists.fetchSemanticsNodes().indices.firstNotNullOfOrNull { i ->
                matchers.firstOrNull { m -> runCatching { lists[i].performScrollToNode(m) }.isSuccess }
            }
        // With nothing found, the exact matcher is used, so the fetch below fails naming this
        // text.
        val node = compose.onAllNodes(matcher ?: matchers[0]).onFirst()
        // Nodes outside any scrollable parent cannot scroll, and that failure is ignored.
        runCatching { node.performScrollTo() }
        return node.fetchSemanticsNode()
    }

    /**
     * Taps the first node showing [text] (see [find]), as a finger would: down and up at its centre go to the
     * window that shows it, from its top (for the activity's window through the activity's dispatchTouchEvent,
     * where the app resets its idle timer; a dialog's window through the dialog). [times] taps follow at once.
     */
    fun tap(text: String, times: Int = 1) {
        val node = find(text)
        val centre = node.boundsInWindow.center
        // A dialog has its own window, so the event goes to the root of the node's own view.
        val window = (node.root as ViewRootForTest).view.rootView
        val downAt = SystemClock.uptimeMillis()
        // Every tap reuses the same times, down at downAt and up 50 ms later; times = 2 sends
        // down, up, down, up with no idle in between.
        for ((action, at) in List(times) { listOf(MotionEvent.ACTION_DOWN to downAt, MotionEvent.ACTION_UP to downAt + 50) }.flatten()) {
            val event = MotionEvent.obtain(downAt, at, action, centre.x, centre.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            window.dispatchTouchEvent(event)
            // Each event is recycled once it has been dispatched.
            event.recycle()
        }
        idle(1)
    }

    /**
     * Holds a finger for a second on the first node showing [text], or without text on the hub's logo zone
     * (top left, below the setup banner's strip), into the window that shows it as [tap] does.
     */
    fun longPress(text: String? = null) {
        val node = text?.let(::find)
        // Without a text, the press lands at 20, 80 px, which is the same in dp on this mdpi
        // device.
        val at = node?.boundsInWindow?.center ?: Offset(20f, 80f)
        var window: android.view.View? = node?.let { (it.root as ViewRootForTest).view.rootView }
        // Without a node, the activity's decor view receives the events.
        if (window == null) scenario.onActivity { window = it.window.decorView }
        val downAt = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            window!!.dispatchTouchEvent(event)
            event.recycle()
            // Compose times the press on its own test clock.
            if (action == MotionEvent.ACTION_DOWN) compose.mainClock.advanceTimeBy(1_000)
            idle(1)
        }
    }

    fun type(text: String) { compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text); idle(1) }

    fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle(1) }

    /** The device has a speech recognition engine and the microphone allowed, as a tablet with its voice pack. */
    fun speechEngine() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The engine is registered under the Google TTS package, one of the packages the app
        // tries.
        val engine = ServiceInfo().apply { packageName = "com.google.android.tts"; name = "com.google.android.tts.RecognitionService" }
        shadowOf(app.packageManager)
            .addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply { serviceInfo = engine })
    }

    /** The recognizer the app listens to hears [phrases]: ready for speech, then its results, best first. */
    fun say(vararg phrases: String) {
        // Only the most recently created recognizer is used, so this must follow the tap that
        // starts listening.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*phrases)) })
        idle(2)
    }

    /** The app's package becomes the device owner, as a kiosk tablet is provisioned. */
    fun deviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(app, "kr.co.selraria.order.DeviceAdmin"))
    }

    /**
     * The charger is plugged in or out, as Android reports it: the sticky battery broadcast with its
     * EXTRA_PLUGGED, then ACTION_POWER_CONNECTED or ACTION_POWER_DISCONNECTED.
     */
    fun setPlugged(plugged: Boolean) {
        // Sticky, so receivers registered later still read the plug state; the level is 80 out of
        // 100.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0),
        )
        app.sendBroadcast(Intent(if (plugged) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
        idle(1)
    }

    /** Hands a data message to the messaging service as the system would. */
    fun push(data: Map<String, String>) {
        // Each push gets a new service that has been through create.
        val service = Robolectric.buildService(OrderMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("kiosk@fcm").setData(data).build())
        idle(2)
    }

    /** The texts the screen shows, in the order of the semantics tree. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // A node's Text may hold several strings, and fields add their content through
            // EditableText.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree lists texts inside merged buttons one by one, and every root is
        // included, dialogs too.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    /**
     * Lets device time run a second at a time until a text containing [text] shows, for at most [seconds];
     * true if it showed. For what arrives over the network (a refresh after a push or a reconnect), whose
     * real-time I/O a loaded machine may slow past a fixed wait.
     */
    fun awaitText(text: String, seconds: Int = 20): Boolean {
        repeat(seconds) {
            if (texts().any { text in it }) return true
            idle(1)
        }
        // One last check after the final idle.
        return texts().any { text in it }
    }

    fun screenshot(file: File) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Before layout the view measures 0 by 0, and createBitmap rejects a zero size.
            val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            file.absoluteFile.parentFile?.mkdirs()
            // PNG is lossless, so the quality value has no effect.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        /**
         * The same id the server is provisioned with, so that tablet is the default device.
         */
        const val ANDROID_ID = "a1b2c3d4e5f60718"

        /** Starts the stand-in from stubs/ and points the app's base URL at it (the `kiosk.baseUrl` setting). */
        fun startServer(): KioskStubServer {
            // The data file comes from the kiosk.data property, else from stubs/kiosk-data.json.
            val server = KioskStubServer(File(System.getProperty("kiosk.data", "stubs/kiosk-data.json")))
            // Port 0 takes any free port; baseUrl then carries the chosen one.
            server.start(0)
            // Set before any launch, so the app reads the server's address when it starts.
            System.setProperty("kiosk.baseUrl", server.baseUrl)
            return server
        }
    }
}
