package kr.co.selraria.order.feature.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File

/**
 * 메인 스레드 프리징 감지 + 덤프. 백그라운드 스레드가 1초마다 메인 Handler에 핑을 올리고,
 * 메인이 핑을 되받으면 지연을 기록한다.
 *
 * - 블록이 감지되면 즉시 덤프(메인/전 스레드 스택, 화면, 메모리 상태)를 파일로 저장.
 * - 해제되면 해제 시각·지속 시간을 덤프 앞에 붙인다.
 *
 * 전송은 감지 스레드에서 이뤄지고, 보내지 못한 덤프는 파일로 남아 다음에 재시도한다.
 */
object HangWatch {

    private const val DIR = "eva_hang"
    private const val PENDING_EXT = ".txt"
    private const val SENT_EXT = ".sent"

    private val limiter = PowerEventLimiter()
    private val monitor = HangReport.Monitor()

    /** 현재 덤프 파일 (해제 시 end 줄을 붙일 대상). */
    @Volatile private var currentFile: File? = null
    @Volatile private var hangs = 0
    @Volatile private var started = false
    @Volatile private var lastLag = 0L   // 마지막으로 측정된 핑-퐁 지연
    @Volatile private var maxLag = 0L    // 마지막 상태 기록 이후 최대 지연
    @Volatile private var prevState: String? = null  // 직전 세션의 상태 파일 내용

    fun start(context: Context) {
        // Every call after the first does nothing.
        if (started) return
        started = true
        runCatching {
            val app = context.applicationContext
            prevState = runCatching {
                // This is read before the watcher thread starts, so the first state write can't
                // overwrite the previous session's snapshot before it is kept.
                File(dir(app), STATE_FILE).takeIf { it.exists() }?.readText()?.trim()
            }.getOrNull()?.ifEmpty { null }
            Thread({ loop(app) }, "hang-watch").apply { isDaemon = true }.start()
        }
    }

    private fun dir(ctx: Context) = File(ctx.filesDir, DIR).apply { mkdirs() }

    /** 직전 세션의 마지막 상태 한 줄 (메모리/최대지연/스크린/하트비트). 없으면 null. */
    fun prevStateLine(): String? = prevState?.let { "lastState ${it.take(400)}" }

    private fun loop(app: Context) {
        // 이전 세션에서 못 보낸 건 시작 시 한 번 전송 (실패하면 파일로 남음)
        if (netOk(app)) runCatching { sendPending(app, "APP_HANG prev") }
        val main = Handler(Looper.getMainLooper())
        var lastStateWrite = 0L
        while (true) {
            try {
                val now = SystemClock.uptimeMillis()
                // When a debugger is attached, checkHang is false, because pausing at a
                // breakpoint also stalls the main thread.
                val tick = monitor.tick(now, checkHang = !Debug.isDebuggerConnected())
                when (val ev = tick.event) {
                    is HangReport.Event.Started -> runCatching { onHangStart(app, ev.blockedMs) }
                    is HangReport.Event.Ended -> runCatching { onHangEnd(app, ev.totalMs) }
                    else -> {}
                }
                // A null postSeq means no new ping this tick. answer() returns null when there is
                // no lag to record.
                tick.postSeq?.let { seq ->
                    main.post {
                        // uptimeMillis = 메인이 핑을 되받은 시점.
                        monitor.answer(seq, SystemClock.uptimeMillis())?.let { lag ->
                            lastLag = lag
                            if (lag > maxLag) maxLag = lag
                        }
                    }
                }
                // 30초마다 상태 기록 — 다음 세션에서 직전 상태로 읽힌다
                if (now - lastStateWrite >= 30_000) {
                    runCatching { File(dir(app), STATE_FILE).writeText(stateText(app)) }
                    // Reset after each write, so lagMaxMs in the snapshot covers only the last 30
                    // seconds or so.
                    maxLag = 0L
                    lastStateWrite = now
                }
                Thread.sleep(1_000)
            } catch (e: InterruptedException) {
                // An interrupt ends the watcher for good. started stays true, so start() won't
                // launch it again.
                return
            } catch (e: Throwable) {
                // 예기치 못한 오류 — 잠시 쉬고 감시를 계속한다
                runCatching { Thread.sleep(5_000) }
            }
        }
    }

    /** 지금 막히고 있으면 현재 지연, 아니면 마지막으로 측정된 지연. */
    private fun currentLag(): Long {
        val since = monitor.pendingSince
        // A nonzero pendingSince means a ping is still unanswered, so the lag keeps growing until
        // the main thread replies.
        return if (since != 0L) SystemClock.uptimeMillis() - since else lastLag
    }

    /** 단말 상태 한 줄 — 덤프와 30초 스냅샷 파일에 동일하게 쓴다. */
    private fun stateText(app: Context): String {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mi = runCatching { ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) } }.getOrNull()
        val rt = Runtime.getRuntime()
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // EXTRA_TEMPERATURE is in tenths of a degree C, so 352 means 35.2°C. Int.MIN_VALUE marks a
        // missing extra and becomes null. A null receiver only returns the sticky intent and
        // registers nothing.
        val tempC10 = runCatching {
            app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }
        }.getOrNull()
        // currentThermalStatus exists only from API 29 (Q).
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { pm?.currentThermalStatus }.getOrNull()
        } else null
        return HangReport.stateText(
            HangReport.State(
                wallMs = System.currentTimeMillis(),
                availMemMb = mi?.let { it.availMem / 1048576 },
                totalMemMb = mi?.let { it.totalMem / 1048576 },
                lowMemory = mi?.lowMemory,
                heapUsedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576,
                heapMaxMb = rt.maxMemory() / 1048576,
                battTempDeciC = tempC10,
                thermalStatus = thermal,
                wifi = runCatching { wifi(app) }.getOrNull(),
                screenOn = runCatching { pm?.isInteractive }.getOrNull(),
                screen = CrashRecorder.currentScreen(),
                mainLagMs = currentLag(),
                maxLagMs = maxLag,
                lastHeartbeatOkMs = HangState.lastHeartbeatOkMs,
                hangs = hangs,
            ),
        ) { CrashReportText.time(it).substring(5) }
    }

    private fun wifi(app: Context): String {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "?"
        val net = cm.activeNetwork ?: return "none"
        val caps = cm.getNetworkCapabilities(net) ?: return "none"
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            else -> "other"
        }
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // netOk checks for this "+ok" suffix.
        return if (validated) "$transport+ok" else transport
    }

    /** 유효 인터넷(검증 통과) 망 여부. 지금 당장 전송이 가능한가. */
    private fun netOk(app: Context): Boolean =
        runCatching { wifi(app).endsWith("+ok") }.getOrDefault(false)

    /**
     * 메인 블록이 시작됐다 — blockedMs는 이미 그만큼 지나 있다.
     * 현재 스택과 상태를 덤프 파일로 남긴다.
     */
    private fun onHangStart(app: Context, blockedMs: Long) {
        hangs += 1
        val nowMs = System.currentTimeMillis()
        val mainThread = Looper.getMainLooper().thread
        val mainStack = mainThread.stackTrace.map { "at $it" }
        val busy = runCatching {
            val currentThreadName = Thread.currentThread().name
            val threads = Thread.getAllStackTraces().map { (t, st) ->
                HangReport.ThreadInfo(t.name, t.state.name, st.map { "at $it" })
            }
            // Leave out this watcher thread, which is always running while the dump is taken.
            HangReport.pickBusy(threads, exclude = setOf(currentThreadName))
        }.getOrDefault(emptyList())
        // Debug.getPss returns KB, and dividing by 1024 gives MB.
        val pssMb = runCatching { Debug.getPss() / 1024 }.getOrNull()

        val text = HangReport.hangText(
            startedWall = CrashReportText.time(nowMs - blockedMs),
            blockedMs = blockedMs,
            state = "${stateText(app)} pss=${pssMb ?: "?"}MB main=${mainThread.state}",
            mainStack = mainStack,
            busy = busy,
        )
        val file = File(dir(app), "hang_$nowMs$PENDING_EXT").apply { writeText(HangReport.truncateUtf8(text)) }
        currentFile = file
        // 오래된 hang_ 파일 정리
        runCatching {
            (dir(app).list()?.filter { it.startsWith("hang_") } ?: emptyList())
                .let { HangReport.filesToDelete(it) }
                .forEach { File(dir(app), it).delete() }
        }
        CrashRecorder.note("app_hang ${blockedMs}ms")

        // Send only on a validated network. Otherwise the .txt file stays pending.
        if (netOk(app)) sendPending(app, "APP_HANG now")
        // 망이 없으면 pending으로 남겨 해제 시 다시 시도한다.
    }

    /** 메인 블록 해제 — 총 지속 시간을 남기고, 덤프 파일 앞에 붙인다. */
    private fun onHangEnd(app: Context, totalMs: Long) {
        val line = HangReport.endLine(CrashReportText.time(System.currentTimeMillis()), totalMs)
        CrashRecorder.note("app_hang end ${totalMs}ms")
        // With no dump file, only the note is recorded.
        val file = currentFile ?: return
        if (file.exists()) {
            // end 줄을 덤프 앞에 붙이고 크기를 다시 자른다
            runCatching { file.writeText(HangReport.truncateUtf8(line + "\n" + file.readText())) }
        }
        // 이미 전송됐으면 end만 따로 보고, 아직 pending이면 end가 붙은 덤프를 보낸다.
        if (file.name.endsWith(SENT_EXT)) {
            // The "|end" suffix gives this report its own dedup key, so the earlier send of the
            // same dump doesn't suppress it.
            send(app, "APP_HANG end", "app_hang:end", "$line\n${stateText(app)}", "${file.name}|end")
        } else if (netOk(app)) {
            sendPending(app, "APP_HANG now")
        }
    }

    /** 기기 보관 중인 덤프를 보낸다. 하나라도 실패하면 .txt를 남겨 다음 기회에 재시도 (순서대로 멈춤). */
    private fun sendPending(app: Context, requestKind: String) {
        val d = dir(app)
        // 이름순으로 보낸다
        val files = d.listFiles { f -> f.name.startsWith("hang_") && f.name.endsWith(PENDING_EXT) }
            ?.sortedBy { it.name } ?: return
        for (f in files) {
            val text = runCatching { f.readText() }.getOrNull() ?: continue
            // end 줄이 붙은 덤프는 이미 해제된 블록
            val errorType = if (text.contains("hang_end=")) "app_hang:released" else "app_hang:main_blocked"
            val sent = send(app, requestKind, errorType, text, f.name)
            // Stop at the first failure so files are always sent in name order. Later files keep
            // the .txt suffix and wait for the next try.
            if (!sent) break            // 전송 불가 — 남은 건 다음 기회에
            val sentPath = f.name.removeSuffix(PENDING_EXT) + SENT_EXT
            val renamed = File(d, sentPath)
            // Keep currentFile pointing at the renamed file so onHangEnd sees the .sent suffix and
            // reports the end on its own instead of resending the dump.
            if (f.renameTo(renamed) && currentFile == f) currentFile = renamed
        }
    }

    /** 리포트 전송 한도 안인지 확인한다. */
    fun allowReport(nowMs: Long = System.currentTimeMillis()) = limiter.allow(nowMs)

    /** 한도와 중복 여부를 확인한 뒤 AppErrorReport로 보낸다. */
    private fun send(app: Context, requestKind: String, errorType: String, text: String, key: String): Boolean {
        val cfg = DiagnosticsHolder.current ?: return false
        val nowMs = System.currentTimeMillis()
        if (!limiter.allow(nowMs)) return false
        // The "hang|" prefix keeps these keys separate from other reports' dedup keys.
        if (!AppErrorReport.shouldSend("hang|$key", nowMs)) return false
        AppErrorReport.send(cfg, requestKind, errorType, text)
        return true
    }

    private const val STATE_FILE = "last_state.txt"
}
