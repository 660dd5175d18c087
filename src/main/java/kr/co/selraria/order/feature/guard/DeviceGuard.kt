package kr.co.selraria.order.feature.guard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.co.selraria.order.feature.agent.AgentLoopHolder
import kr.co.selraria.order.feature.diagnostics.BootRecorder
import kr.co.selraria.order.feature.diagnostics.DiagnosticsHolder

/**
 * 기기 이상 신호(카드리더 분리, 충전 중지, 화면 꺼짐, 배터리 잔량)를 감지해 경보를 울리고 즉시 보고를 트리거한다.
 *  - 리더 분리 → 5초 후에도 미복귀면 경보, 재연결 시 경보 종료 + 보고.
 *  - 충전 중지 → 10초 후 [GuardAlarmPolicy] 판정에 따라 경보, 재충전 시 종료.
 *  - 화면 OFF → [GuardAlarmPolicy] 판정에 따라 경보, ON → 종료 + 보고.
 *  - 배터리 잔량 → [GuardAlarmPolicy]가 돌려준 임계별 경보.
 */
object DeviceGuard {

    /** FTDI 벤더 ID. 이 벤더의 USB 장치만 카드리더로 처리한다. */
    const val FTDI_VENDOR_ID = 0x0403

    const val REASON_READER = "reader"   // 카드리더 분리

    const val REASON_SCREEN = "screen"        // 화면 OFF

    const val REASON_BATTERY_50 = "battery50"

    const val REASON_BATTERY_20 = "battery20"

    const val REASON_CHARGE = "charge"          // 충전 중지

    /** 분리 후 이 시간 내 재연결되면 경보하지 않는다. */
    private const val HOLD_MS = 5_000L

    private const val PREFS = "selraria_guard"
    private const val KEY_PAUSED = "paused"

    /**
     * SupervisorJob keeps one failed timer or report from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var readerJob: Job? = null
    private var chargeJob: Job? = null
    @Volatile private var started = false

    @Volatile private var policy: GuardAlarmPolicy? = null
    /**
     * Double-checked init: the volatile field skips the lock once set, and the application context
     * keeps the store from holding a short-lived context.
     */
    internal fun policy(ctx: Context): GuardAlarmPolicy =
        policy ?: synchronized(this) {
            policy ?: GuardAlarmPolicy(
                PrefsStore(ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
            ).also { policy = it }
        }

    /** 자가 중지 중이면 경보·보고를 건너뛴다. */
    fun isPaused(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PAUSED, false)

    /** 자가 중지 토글. true면 재생 중 경보 정지 포함. */
    fun setPaused(context: Context, paused: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAUSED, paused).apply()
        if (paused) DeviceAlarm.stopAll()
    }

    @Synchronized
    fun start(context: Context) {
        // A second call returns here, so receivers are registered only once per process.
        if (started) return
        started = true
        DeviceAlarm.init(context)
        val app = context.applicationContext
        // 정책을 prefs 백킹으로 미리 초기화한다.
        policy(app)
        app.registerReceiver(usbReceiver, IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        })
        app.registerReceiver(powerReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        })
        app.registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        // BATTERY_CHANGED is sticky, so registering delivers the current level at once and runs a
        // threshold check at start.
        app.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    /** 에이전트 루프 tick을 즉시 1회 실행한다(실패는 무시). */
    internal fun reportNow() {
        // A null holder skips the tick; any exception from the tick is swallowed.
        scope.launch { runCatching { AgentLoopHolder.current?.tick() } }
    }

    /** 전원 연결 여부(sticky 브로드캐스트 기준). 실패 시 false. */
    internal fun isPluggedNow(ctx: Context): Boolean = runCatching {
        // Registering a null receiver only returns the last sticky intent; nothing stays
        // registered.
        val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }.getOrDefault(false)

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Intents without a device are ignored.
            val dev = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            if (dev.vendorId != FTDI_VENDOR_ID) return  // 카드리더 외 장치는 무시
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                // 새 분리마다 5초 대기 타이머를 다시 건다.
                readerJob?.cancel()
                // The old timer is cancelled before this check, so pausing also drops a pending
                // reader alarm.
                if (isPaused(ctx)) return // 자가중지 중엔 소리 안 남
                readerJob = scope.launch {
                    delay(HOLD_MS)
                    // Pause is checked again because it may have been turned on during the wait.
                    if (isPaused(ctx)) return@launch
                    DeviceAlarm.trigger(REASON_READER, 2)
                    reportNow()
                }
            } else {
                // 재연결(attach): 대기 타이머 취소 + 진행 중 경보 즉시 종료 + 보고
                readerJob?.cancel(); readerJob = null
                DeviceAlarm.resolve(REASON_READER)
                reportNow()
            }
        }
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Every power event is passed to BootRecorder before the pause check.
            BootRecorder.onPower(ctx, intent.action == Intent.ACTION_POWER_CONNECTED)
            if (intent.action == Intent.ACTION_POWER_DISCONNECTED) {
                policy(ctx).onPowerDisconnected()
                // 충전 중지: 10초 대기 타이머를 다시 건다. 재충전 시 취소된다.
                chargeJob?.cancel()
                if (isPaused(ctx)) return  // 자가중지 중엔 소리 안 남(이벤트는 BootRecorder가 기록)
                chargeJob = scope.launch {
                    // After 10 seconds the plug state is read again, so the policy decides on the
                    // current state, not the event.
                    delay(10_000)
                    if (isPaused(ctx)) return@launch
                    val pg = isPluggedNow(ctx)
                    if (policy(ctx).decideCharge(pg) == GuardAlarmPolicy.Decision.SOUND) {
                        DeviceAlarm.trigger(REASON_CHARGE, 5)
                    }
                    // The report runs one second after the decision, whether or not an alarm
                    // sounded.
                    delay(1_000)
                    reportNow()
                }
            } else {
                policy(ctx).onPowerConnected()
                // 재충전(attach): 대기 타이머 취소 + 진행 중 경보 즉시 종료 + 보고
                chargeJob?.cancel(); chargeJob = null
                DeviceAlarm.resolve(REASON_CHARGE)
                scope.launch { delay(1_000); reportNow() }
            }
        }
    }

    /**
     * 화면 OFF는 [GuardAlarmPolicy] 판정에 따라 경보 + 보고, ON이면 화면 경보 종료 + 보고.
     * 두 경우 모두 진단 로그에 기록한다.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // 항상 기록한다.
                    DiagnosticsHolder.current?.record("screen_off", null, null, null, null, null, false)
                    // Screen-off is logged even while paused, but no alarm or report follows.
                    if (isPaused(ctx)) return  // 자가중지 중엔 기록만.
                    val d = policy(ctx).decideScreen()
                    if (d == GuardAlarmPolicy.Decision.SOUND) {
                        DeviceAlarm.trigger(REASON_SCREEN, 1)
                    }
                    reportNow()
                }
                Intent.ACTION_SCREEN_ON -> {
                    DiagnosticsHolder.current?.record("screen_on", null, null, null, null, null, true)
                    // The screen alarm is resolved even while paused; only the report depends on
                    // pause.
                    DeviceAlarm.resolve(REASON_SCREEN)
                    // 자가중지 중엔 보고 안 함.
                    if (!isPaused(ctx)) reportNow()
                }
            }
        }
    }

    /** 배터리 잔량(%)을 계산해 임계 판정에 넘긴다. */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Missing extras come as -1; a zero scale would divide by zero.
            if (level < 0 || scale <= 0) return
            // Integer division truncates: level 37, scale 50 gives 74; 199 of 200 gives 99.
            checkBatteryThresholds(ctx, level * 100 / scale)
        }
    }

    /**
     * ≤50/≤20 임계 판정. [GuardAlarmPolicy]가 이번 호출에 울릴 임계 목록을 돌려주고, 여기서는 그대로 경보를 건다.
     * 20% 경보 플래그가 이번 호출로 새로 켜졌을 때만 보고한다.
     */
    private fun checkBatteryThresholds(ctx: Context, pct: Int) {
        val p = policy(ctx)
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The policy writes this flag to the same prefs, and apply() updates memory at once, so
        // the read after onBatteryLevel sees it.
        val alarmedBefore = prefs.getBoolean("alarm_battery20_alarmed", false)
        val firing = p.onBatteryLevel(pct, isPaused(ctx))
        val alarmedAfter = prefs.getBoolean("alarm_battery20_alarmed", false)
        // When both thresholds fire, the 20% alarm is triggered first.
        if (REASON_BATTERY_20 in firing) {
            DeviceAlarm.trigger(REASON_BATTERY_20, 3)
        }
        if (REASON_BATTERY_50 in firing) {
            DeviceAlarm.trigger(REASON_BATTERY_50, 3)
        }
        // 새로 켜졌을 때만 보고
        if (!alarmedBefore && alarmedAfter) {
            reportNow()
        }
    }

    /** [GuardAlarmPolicy.Store] = selraria_guard prefs 백킹. 정책 플래그는 자가중지(KEY_PAUSED)와 동일 prefs. */
    private class PrefsStore(private val prefs: SharedPreferences) : GuardAlarmPolicy.Store {
        override fun getLong(key: String, def: Long): Long = prefs.getLong(key, def)
        /**
         * apply() updates memory immediately and writes to disk in the background.
         */
        override fun putLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }
        override fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)
        override fun putBoolean(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
    }
}
