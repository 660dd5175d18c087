/*
 * Gathers device state when the app starts and when power is plugged or unplugged, and keeps the
 * last values in the "nuru_boot" SharedPreferences. On start it loads the previous values, takes a
 * fresh snapshot and passes both to BootReport.build. The result is sent only when
 * DiagnosticsHolder.current is set. The stored values are then overwritten and a per-minute alive
 * tick begins. Because of the tick, the next start can see roughly when the app was last running.
 * Power events are always stored but are sent only within the PowerEventLimiter allowance. Each
 * entry point wraps its work in runCatching, so any failure is only logged.
 */
package kr.co.selraria.order.feature.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * 부팅 / 충전 진단 기록. 계산은 [BootReport]가 하고, 여기서는 단말 값을 모으고 이전 값을
 * SharedPreferences에 남기고 보고를 보낸다.
 *
 *  - [onAppStart]: 앱 시작마다 부팅 보고(첫 부팅인지, 부팅 원인, 배터리)를 보내고, 이후 [ALIVE_TICK_MS]마다
 *    생존 시각을 남긴다(다음 부팅 때 꺼져 있던 간격을 계산한다).
 *  - [onPower]: 충전 연결/분리를 기록하고 보고한다. 보고는 [PowerEventLimiter] 한도 안에서만.
 */
object BootRecorder {
    /**
     * One minute. This sets how precise the stored last-alive time is.
     */
    const val ALIVE_TICK_MS = 60_000L

    private const val TAG = "BootRecorder"
    private const val PREFS = "nuru_boot"
    private const val K_BOOT_COUNT = "boot_count"
    private const val K_BOOT_WALL = "boot_wall"
    private const val K_ALIVE_WALL = "alive_wall"
    private const val K_ALIVE_ELAPSED = "alive_elapsed"
    private const val K_FINGERPRINT = "fingerprint"
    private const val K_POWER = "last_power"
    private const val K_POWER_WALL = "last_power_wall"

    /** 부팅 원인을 담는 시스템 속성. 기기마다 있는 것이 다르다. */
    private val BOOT_PROPS = listOf(
        "sys.boot.reason", "sys.boot.reason.last", "ro.boot.bootreason", "persist.sys.boot.reason",
    )

    private val powerLimiter = PowerEventLimiter()
    @Volatile private var ticking = false

    fun onAppStart(ctx: Context) {
        runCatching {
            val app = ctx.applicationContext
            val p = prefs(app)
            val prev = loadPrev(app)
            val now = snapshot(app)
            // Previous values are read before the edit below replaces them, so the report compares
            // the last run with this one.
            val (subject, tag, desc) = BootReport.build(prev, now)
            // With no diagnostics holder the report is dropped, but the stored values are still
            // updated.
            DiagnosticsHolder.current?.let { AppErrorReport.send(it, subject, tag, desc) }
            // Boot wall time is the current wall time minus uptime. For example, wall 1,000,000
            // with uptime 400,000 stores 600,000. A missing boot count is stored as -1, which
            // loadPrev reads back as null.
            p.edit()
                .putInt(K_BOOT_COUNT, now.bootCount ?: -1)
                .putLong(K_BOOT_WALL, now.wallMs - now.elapsedMs)
                .putLong(K_ALIVE_WALL, now.wallMs)
                .putLong(K_ALIVE_ELAPSED, now.elapsedMs)
                .putString(K_FINGERPRINT, now.fingerprint)
                .apply()
            // The tick starts only after this first write, so its first update arrives one tick
            // later.
            startAliveTick(app)
        }.onFailure { Log.w(TAG, "부팅 기록 실패", it) }
    }

    fun onPower(ctx: Context, connected: Boolean) {
        runCatching {
            val app = ctx.applicationContext
            // Power snapshots skip the boot properties and the last-exit lookup.
            val now = snapshot(app, withExit = false)
            // The plug state is saved before the limiter check, so events that are not reported
            // are still kept for the next start.
            prefs(app).edit()
                .putString(K_POWER, if (connected) "plug_in" else "plug_out")
                .putLong(K_POWER_WALL, now.wallMs)
                .apply()
            // runCatching is inline, so this return leaves onPower completely, without sending.
            if (!powerLimiter.allow(now.wallMs)) return
            val (subject, tag, desc) = BootReport.powerEvent(connected, now)
            DiagnosticsHolder.current?.let { AppErrorReport.send(it, subject, tag, desc) }
        }.onFailure { Log.w(TAG, "전원 기록 실패", it) }
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loadPrev(c: Context): BootReport.Prev? {
        val p = prefs(c)
        // No alive time means this app never recorded a start on this device.
        if (!p.contains(K_ALIVE_WALL)) return null
        // Stored fallback values become null: -1 for the count and elapsed time, and 0 for wall
        // times.
        return BootReport.Prev(
            bootCount = p.getInt(K_BOOT_COUNT, -1).takeIf { it >= 0 },
            bootWallMs = p.getLong(K_BOOT_WALL, 0L).takeIf { it > 0L },
            lastAliveWallMs = p.getLong(K_ALIVE_WALL, 0L).takeIf { it > 0L },
            lastAliveElapsedMs = p.getLong(K_ALIVE_ELAPSED, -1L).takeIf { it >= 0L },
            fingerprint = p.getString(K_FINGERPRINT, null),
            lastPower = p.getString(K_POWER, null),
            lastPowerWallMs = p.getLong(K_POWER_WALL, 0L).takeIf { it > 0L },
        )
    }

    private fun snapshot(c: Context, withExit: Boolean = true): BootReport.Now = BootReport.Now(
        wallMs = System.currentTimeMillis(),
        elapsedMs = SystemClock.elapsedRealtime(),
        bootCount = RunState.bootCount(c),
        fingerprint = Build.FINGERPRINT.orEmpty(),
        bootProps = if (withExit) bootProps() else emptyMap(),
        battery = battery(c),
        lastExit = if (withExit) lastExit(c) else null,
    )

    /** 부팅 원인 속성들(값이 있는 것만). */
    private fun bootProps(): Map<String, String> = runCatching {
        // The hidden SystemProperties class is reached by reflection. Any failure yields an empty
        // map.
        val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        BOOT_PROPS.mapNotNull { key ->
            (get.invoke(null, key) as? String)?.takeIf { it.isNotBlank() }?.let { key to it }
        }.toMap()
    }.getOrDefault(emptyMap())

    private fun battery(c: Context): BootReport.Battery? = runCatching {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent. If there is none, battery is null.
        val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        // Int.MIN_VALUE marks an extra that is absent, and it becomes null.
        fun extra(name: String) = i.getIntExtra(name, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        val level = extra(BatteryManager.EXTRA_LEVEL)
        val scale = extra(BatteryManager.EXTRA_SCALE)
        // The percentage uses integer division. For example, level 45 with scale 50 gives 90. A
        // zero or missing scale gives null.
        BootReport.Battery(
            levelPct = if (level != null && scale != null && scale > 0) level * 100 / scale else null,
            tempDeciC = extra(BatteryManager.EXTRA_TEMPERATURE),
            voltageMv = extra(BatteryManager.EXTRA_VOLTAGE),
            status = extra(BatteryManager.EXTRA_STATUS),
            plugged = extra(BatteryManager.EXTRA_PLUGGED),
            health = extra(BatteryManager.EXTRA_HEALTH),
        )
    }.getOrNull()

    /** 이 앱의 마지막 종료 사유(API 30+). */
    private fun lastExit(c: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            val am = c.getSystemService(ActivityManager::class.java) ?: return null
            // Package name with pid 0 and a limit of 1 returns only the most recent exit record.
            // It is formatted as reason@time.
            am.getHistoricalProcessExitReasons(c.packageName, 0, 1).firstOrNull()?.let {
                "${CrashReportText.reasonName(it.reason)}@${CrashReportText.time(it.timestamp)}"
            }
        }.getOrNull()
    }

    /** 생존 시각을 [ALIVE_TICK_MS]마다 남긴다. 프로세스당 한 번만 시작한다. */
    private fun startAliveTick(app: Context) {
        // This flag keeps a process from starting a second tick loop on repeated starts.
        if (ticking) return
        ticking = true
        // The runnable runs on the main looper and reposts itself every tick for as long as the
        // process lives.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                runCatching {
                    prefs(app).edit()
                        .putLong(K_ALIVE_WALL, System.currentTimeMillis())
                        .putLong(K_ALIVE_ELAPSED, SystemClock.elapsedRealtime())
                        .apply()
                }
                // The repost sits outside runCatching, so a failed write does not stop the loop.
                handler.postDelayed(this, ALIVE_TICK_MS)
            }
        }, ALIVE_TICK_MS)
    }
}
