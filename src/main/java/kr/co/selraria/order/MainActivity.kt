/*
 * Hosts the kiosk's single Compose screen and the device-level hooks around it. While SelfHealLock
 * is active, onCreate shows only a plain waiting view, checks every 3 s and recreates the activity
 * once the lock clears. Otherwise it sets up immersive mode, volume and keyboard reporters,
 * network watching and a payment adapter, and then sets the Compose content. The system bars are
 * hidden on creation, on every focus regain and every 4 s from rehideHandler, which onDestroy
 * stops. Touch-downs feed idleTouch, and focus regains bump setupTick.
 */
package kr.co.selraria.order

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.delay
import kr.co.selraria.order.core.design.AppFontPolicy
import kr.co.selraria.order.core.design.SelrariaTheme
import kr.co.selraria.order.core.design.ThemeSchedule
import kr.co.selraria.order.core.design.component.IdleTouchBridge
import kr.co.selraria.order.core.network.DeviceKeyStore
import kr.co.selraria.order.core.network.NetworkMonitor
import kr.co.selraria.order.core.network.SiteNotice
import kr.co.selraria.order.core.notice.NoticeRefreshGate
import kr.co.selraria.order.feature.agent.ImeReport
import kr.co.selraria.order.feature.agent.MediaVolume
import kr.co.selraria.order.feature.agent.NightModeSync
import kr.co.selraria.order.feature.agent.SelfHealLock
import kr.co.selraria.order.feature.diagnostics.DiagnosticsHolder
import kr.co.selraria.order.feature.hub.RecentHubMenu
import kr.co.selraria.order.feature.payment.KscatPaymentAdapter
import kr.co.selraria.order.feature.payment.MockPaymentAdapter
import kr.co.selraria.order.feature.payment.PaymentPort
import kr.co.selraria.order.feature.payment.UnavailablePaymentAdapter

/**
 * Tries lang first, then "ko", then fallback. For example, {ko: 라면} with lang "en" gives 라면, and
 * an empty map gives fallback.
 */
internal fun pickName(dict: Map<String, String>, lang: String, fallback: String): String =
    dict[lang] ?: dict["ko"] ?: fallback

/** 추가 배달비가 없으면 고정 금액, 있으면 "기본 금액 ~부터". 배달비를 모르면 금액 없이. */
internal fun hubSubtitle(baseFee: Long?, hasSurcharge: Boolean, t: (String, String) -> String): String =
    when {
        // This branch is checked first, so a null fee shows no amount whatever hasSurcharge says.
        baseFee == null -> t("kiosk.hub.subtitleNoFee", "객실에서 바로")
        // t's result is used as a format template with one %s, which is filled with the fee in
        // grouped won. For example, 3000 becomes "₩3,000", so the default text reads "객실에서 바로 ·
        // 배달비 ₩3,000부터".
        hasSurcharge -> t(
            "kiosk.hub.subtitleFrom", "객실에서 바로 · 배달비 %s부터",
        ).format("₩%,d".format(Locale.KOREA, baseFee))
        else -> t(
            "kiosk.hub.subtitleFlat", "객실에서 바로 · 배달비 %s",
        ).format("₩%,d".format(Locale.KOREA, baseFee))
    }

/**
 * "업데이트 …" 라벨용 — 공지들의 updatedAt 중 가장 최근 값을 시각("a h:mm")으로.
 * updatedAt 이 하나도 없거나 해석에 실패하면 null.
 */
internal fun noticesUpdatedLabel(notices: List<SiteNotice>, lang: String): String? {
    // Notices without updatedAt are skipped, and the maximum is taken by plain string comparison.
    // That comparison only finds the latest time when every value has the same ISO-8601 layout and
    // zone suffix.
    val latestIso = notices.mapNotNull { it.updatedAt }.maxOrNull() ?: return null
    // Instant.parse rejects values without a zone offset or Z. A rejected latest value makes the
    // whole label null; no other notice is tried.
    val ms = runCatching { Instant.parse(latestIso).toEpochMilli() }.getOrNull() ?: return null
    return runCatching {
        // Formats in the device's default time zone with the am/pm marker of lang's locale. For
        // example, 14:05 local time with lang "ko" gives "오후 2:05".
        SimpleDateFormat("a h:mm", Locale.forLanguageTag(lang)).format(Date(ms))
    }.getOrNull()
}

/**
 * keyStore is filled by Hilt and is read only through the lambda handed to the KSNET adapter, so
 * the adapter gets a reader rather than a copied terminal id.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var keyStore: DeviceKeyStore

    /**
     * Holds the hour last recorded by the idle effect in setContent. It starts as null, so the
     * first idle hour always counts as a change.
     */
    var lastBrightnessHour: Int? = null

    /**
     * This is public and only read in this class. When it is true, the idle effect leaves
     * lastBrightnessHour untouched.
     */
    var remoteBrightnessSet = false

    // 포커스 복귀 신호 — onWindowFocusChanged에서 증가
    var setupTick by mutableIntStateOf(0)
        /**
         * Only onWindowFocusChanged increments this. Because it is Compose state, each increment
         * recomposes whatever reads it.
         */
        private set
    var setupSkipped by mutableStateOf(false)

    // 터치 다운마다 dispatchTouchEvent가 호출하는 콜백
    var idleTouch: (() -> Unit)? = null

    /**
     * Runs on the main looper, so window changes in applyImmersiveMode happen on the UI thread.
     * onDestroy removes rehideSystemBars from this handler.
     */
    private val rehideHandler = Handler(Looper.getMainLooper())

    // 시스템 바가 다시 나타나도 4초마다 다시 숨긴다
    private val rehideSystemBars = object : Runnable {
        override fun run() {
            applyImmersiveMode()
            // The runnable reposts itself, so after watchSystemBars starts it, the loop repeats
            // every 4 s until onDestroy removes the pending post.
            rehideHandler.postDelayed(this, 4000L)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN fires idleTouch, so a tap or a drag counts once. It fires before any
        // child view sees the event, and the event is always passed on.
        if (ev.action == MotionEvent.ACTION_DOWN) idleTouch?.invoke()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The foreground flag is set after super.onStart and cleared before super.onStop, so it is
     * true only between the two.
     */
    override fun onStart() { super.onStart(); NoticeRefreshGate.foreground = true }
    override fun onStop() { NoticeRefreshGate.foreground = false; super.onStop() }
    override fun onDestroy() {
        super.onDestroy()
        rehideHandler.removeCallbacks(rehideSystemBars)
        // Clears the shared IdleTouchBridge callback to a no-op once this activity is destroyed.
        IdleTouchBridge.onTouch = {}
    }

    private fun applyImmersiveMode() {
        // Draws edge to edge behind transparent bars and hides both status and navigation bars. A
        // swipe brings them back only transiently, and the 4 s loop hides them again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun watchSystemBars() {
        // The first repeat comes 4 s after onCreate, since onCreate has already called
        // applyImmersiveMode directly.
        rehideHandler.postDelayed(rehideSystemBars, 4000L)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each focus regain, such as after a dialog or the notification shade closes, hides the
        // bars again and bumps setupTick so Compose readers can react.
        if (hasFocus) {
            applyImmersiveMode()
            setupTick++
        }
    }

    /**
     * A missing ActivityManager or any thrown error yields 0, which equals LOCK_TASK_MODE_NONE and
     * so reads as not pinned.
     */
    private fun lockTaskState(): Int =
        runCatching { getSystemService(ActivityManager::class.java)?.lockTaskModeState ?: 0 }.getOrDefault(0)

    /**
     * Returns true at once when the screen is not pinned. Otherwise it calls stopLockTask and
     * returns whether the call threw nothing, which does not prove the state changed. The log line
     * shows the state before and after.
     */
    fun releaseScreenPinIfAny(): Boolean {
        val before = lockTaskState()
        if (before == ActivityManager.LOCK_TASK_MODE_NONE) return true
        val success = runCatching { stopLockTask() }.isSuccess
        Log.i("Kiosk", "화면 고정 풀기 — 성공=$success 상태 $before→${lockTaskState()}")
        return success
    }

    private fun setupImeReport() {
        val context = applicationContext
        // Installs a lazy provider, so the IME id, its languages and the current subtype are read
        // only when ImeReport asks. The provider captures the application context, not this
        // activity.
        ImeReport.reportProvider = {
            val imeId = runCatching {
                // Each query has its own runCatching, so one failure becomes null without losing
                // the other values.
                Settings.Secure.getString(context.contentResolver, "default_input_method")
            }.getOrNull()
            val languages = runCatching {
                // Finds the default IME among the enabled ones by id. If imeId is null or that IME
                // is not enabled, languages is null. A subtype with an empty languageTag falls
                // back to its older locale string.
                context.getSystemService(InputMethodManager::class.java)?.let { manager ->
                    manager.enabledInputMethodList.firstOrNull { it.id == imeId }?.let { info ->
                        // 키보드 모드(또는 모드 미지정) 서브타입만 언어로 센다
                        manager.getEnabledInputMethodSubtypeList(info, true)
                            .filter { it.mode.isNullOrEmpty() || it.mode == "keyboard" }
                            .map { subtype -> subtype.languageTag.takeIf { it.isNotEmpty() } ?: subtype.locale }
                    }
                }
            }.getOrNull()
            val current = runCatching {
                // Yields "" when there is no current subtype, and null only on a failure or a
                // missing service, so ImeReport can tell the two cases apart.
                context.getSystemService(InputMethodManager::class.java)?.let { manager ->
                    manager.currentInputMethodSubtype?.let { subtype ->
                        subtype.languageTag.takeIf { it.isNotEmpty() } ?: subtype.locale
                    } ?: ""
                }
            }.getOrNull()
            ImeReport.report(imeId, languages, current) + " " + NightModeSync.status()
        }
    }

    private fun setupMediaVolume() {
        // Without an AudioManager, neither the provider nor the boot raise is installed.
        val audio = getSystemService(AudioManager::class.java) ?: return
        MediaVolume.reportProvider = {
            MediaVolume.report(
                audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            )
        }
        // The boot-time raise runs only when claimBootRaise grants it. Otherwise only the provider
        // above is set.
        if (!MediaVolume.claimBootRaise()) return
        runCatching {
            val target = MediaVolume.bootRaiseTarget(
                audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            )
            // A null target from bootRaiseTarget leaves the volume unchanged. Flag 0 sets the
            // volume without showing the system volume UI.
            if (target != null) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                Log.i("Volume", "켜질 때 미디어 음량 0 → $target")
            }
        }.onFailure { Log.w("Volume", "켜질 때 음량 올리기 실패", it) }
    }

    /**
     * Maps level to a stream index through MediaVolume.levelToIndex against the music stream's
     * maximum. It returns true only if setStreamVolume returned normally, and a SecurityException
     * is logged separately from other failures.
     */
    fun applyRemoteVolume(level: Int): Boolean {
        var applied = false
        try {
            val audio = getSystemService(AudioManager::class.java)
            if (audio != null) {
                audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    MediaVolume.levelToIndex(level, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                    0,
                )
                applied = true
            }
        } catch (e: SecurityException) {
            Log.w("Volume", "원격 음량 거부", e)
        } catch (e: Exception) {
            Log.w("Volume", "원격 음량 실패", e)
        }
        return applied
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // While the lock is held, none of the services, reporters or payment setup below run.
        if (SelfHealLock.active()) {
            // 자가 복구 중에는 안내 화면만 띄우고, 잠금이 풀리면 다시 만든다
            val view = TextView(this)
            view.text = "앱 업데이트 중입니다.\n잠시만 기다려 주세요."
            view.textSize = 28f
            view.gravity = Gravity.CENTER
            view.setTextColor(Color.WHITE)
            view.setBackgroundColor(Color.BLACK)
            setContentView(view)
            val handler = Handler(Looper.getMainLooper())
            // Checks every 3 s and stops checking once the activity is finishing or destroyed.
            // When the lock clears, recreate() runs onCreate again and takes the normal path.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (!isFinishing && !isDestroyed) {
                        if (SelfHealLock.active()) {
                            handler.postDelayed(this, 3000L)
                        } else {
                            recreate()
                        }
                    }
                }
            }, 3000L)
            return
        }
        RecentHubMenu.init(applicationContext)
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Notice refresh reads the screen state on demand through this lambda instead of a stored
        // flag.
        NoticeRefreshGate.screenOn = { powerManager.isInteractive }
        applyImmersiveMode()
        watchSystemBars()
        setupMediaVolume()
        setupImeReport()
        // NetworkMonitor is started before its online flow goes to the diagnostics log. That log
        // may be null if the application did not set it, in which case nothing watches the
        // network.
        NetworkMonitor.start(this)
        DiagnosticsHolder.current?.watchNetwork(NetworkMonitor.online)

        // The payment backend is picked once per creation. The KSNET adapter is used when that
        // package is installed, a mock when the fingerprint or model looks like an emulator, and
        // an unavailable adapter otherwise.
        val kscatInstalled = runCatching { packageManager.getPackageInfo("com.ksnet.kscat_a", 0) }.isSuccess
        val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator", ignoreCase = true) ||
            Build.MODEL.contains("sdk_gphone", ignoreCase = true)
        val paymentPort: PaymentPort = if (kscatInstalled) {
            KscatPaymentAdapter(this) { keyStore.ksnetTerminalId }
        } else if (isEmulator) {
            MockPaymentAdapter("T000000001")
        } else {
            UnavailablePaymentAdapter()
        }

        setContent {
            var now by remember { mutableStateOf(System.currentTimeMillis()) }
            // now moves forward 60 s after each previous update, not on minute boundaries, so hour
            // can lag a real change by up to a minute. The loop is cancelled when the composition
            // leaves.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(60_000L)
                    now = System.currentTimeMillis()
                }
            }
            val hour = remember(now) {
                // Recomputed only when now changes. It is the hour in the default time zone, so
                // 21:30 gives 21.
                Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
            }
            val viewModel: RoomOrderViewModel = hiltViewModel()
            val themeMode by viewModel.themeMode.collectAsState()
            val darkTheme = ThemeSchedule.resolve(themeMode, hour)
            // Status bar icons are dark on a light theme and light on a dark one, and they are
            // reapplied only when darkTheme flips.
            LaunchedEffect(darkTheme) {
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !darkTheme
            }
            val idle by viewModel.idle.isIdle.collectAsState()
            LaunchedEffect(hour, idle) {
                // Records the hour only while idle, when no remote brightness is set, and when the
                // hour differs. For example, going idle at 9 and still being idle at 10 updates
                // the value from 9 to 10 once.
                if (idle && !remoteBrightnessSet && lastBrightnessHour != hour) {
                    lastBrightnessHour = hour
                }
            }
            SelrariaTheme(darkTheme, AppFontPolicy.activeLang) {
                MainScreen(
                    activity = this@MainActivity,
                    paymentPort = paymentPort,
                    themeMode = themeMode,
                    now = now,
                    onShowOverlay = {
                        runCatching {
                            // The overlay is added over the existing content at full width and
                            // wrap-content height. Any failure while adding it is swallowed.
                            val overlay = ComposeView(this@MainActivity)
                            overlay.setContent { SetupOverlay() }
                            addContentView(
                                overlay,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                        }
                    },
                )
            }
        }
    }
}
