/*
 * Records crash and exit diagnostics across process lifetimes. During a run, install hooks the
 * default uncaught exception handler and lifecycle and memory callbacks. note keeps a bounded ring
 * of recent events and mirrors it to disk, and an uncaught exception writes crash and summary
 * files before handing off to the earlier handler. On the next start, collectOnStart reads those
 * files with the OS exit history since a stored timestamp, appends a merged report to a file,
 * publishes it into pending, deletes the consumed files and returns a StartResult. note and
 * noteScreen record nothing until install has run.
 */
package kr.co.selraria.order.feature.diagnostics

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Debug
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.collections.ArrayDeque

/**
 * 자체 크래시·종료 기록. 미처리 예외는 디스크에 남기고, 다음 시작 때 OS 종료 이력(API 30+)과 합쳐
 * 합본 보고([pending])와 진단 리포트([StartResult])로 만든다.
 */
object CrashRecorder {

    private const val PREFS = "eva_crash"
    private const val DIR = "eva_crash"
    private const val CRASH_FILE = "last_crash.txt"
    private const val RECENT_FILE = "recent_notes.txt"  // 최근 기록 링의 디스크 사본
    private const val PENDING_FILE = "pending_report.txt"// 합본 보고(그 전 기록 포함)
    private const val DIAG_FILE = "last_crash_diag.txt" // 미처리 예외 요약
    /**
     * The ring keeps at most this many entries. A writeCrash snapshot copies the whole ring, so it
     * also carries up to this many.
     */
    private const val RECENT_MAX = 15                    // 메모리 링 크기(크래시 파일에도 이만큼 실림)
    private const val KEY_EXIT_SEEN = "exit_seen_ts"
    /**
     * ANR traces are cut to this many lines first, then to TRACE_MAX_CHARS characters.
     */
    private const val TRACE_MAX_LINES = 60               // ANR 트레이스 행 한도
    private const val TRACE_MAX_CHARS = 8000
    /**
     * 256 * 1024 = 262,144 bytes is the most read from a tombstone stream.
     */
    private const val TOMBSTONE_MAX_BYTES = 256 * 1024

    /** 합본 보고(크래시/종료 이력)가 있을 때만 채워진다. 요약(banner)과 전문(full)을 따로 든다. [dismiss]로 비운다. */
    data class Pending(val banner: String, val full: String)
    /**
     * Kept as Compose state so the banner recomposes when loadPending or dismiss sets it.
     */
    val pending: MutableState<Pending?> = mutableStateOf(null)

    /** 마지막으로 기록된 화면 이름. */
    @Volatile private var lastScreen: String? = null
    /**
     * Reads the volatile field, so a value set on any thread is seen.
     */
    fun currentScreen(): String? = lastScreen

    /** 직전 액션/전이 인메모리 링(최대 [RECENT_MAX]개). 기록할 때마다 디스크(recent_notes)에도 써 두고,
     *  네이티브 크래시 때만 리포트에 붙인다. */
    private val recent = ArrayDeque<String>()

    /**
     * Does nothing before install. The ring is trimmed under its own lock: adding a 16th entry
     * evicts the oldest. The disk copy is rewritten in full each time, so the file always mirrors
     * the current ring.
     */
    fun note(event: String) {
        if (!installed) return
        synchronized(recent) {
            // Keeps the formatted time from index 11 onward.
            val ts = CrashReportText.time(System.currentTimeMillis()).substring(11)
            recent.addLast("$ts $event")
            while (recent.size > RECENT_MAX) recent.removeFirst()
        }
        // With no context there is no file to write, so only the memory ring is updated.
        val ctx = appCtx ?: return
        // Joins the ring under the lock to get a consistent snapshot. Write failures are swallowed
        // so that note never throws to its caller.
        try { File(dir(ctx), RECENT_FILE).writeText(synchronized(recent) { recent.joinToString("\n") }) } catch (_: Throwable) {}
    }

    /**
     * lastScreen is set before note runs, so a crash right after still names this screen.
     */
    fun noteScreen(name: String?) {
        if (name == null || !installed) return
        lastScreen = name
        note("화면 → $name")
        RunState.noteScreen(name)
    }

    /** 저비용 메모리 스냅샷 — nativeHeap(네이티브 힙) + javaHeap(JVM 힙). */
    fun memShort(): String = try {
        val rt = Runtime.getRuntime()
        val mb = 1024L * 1024L
        // Total minus free is the JVM heap actually in use.
        val jh = rt.totalMemory() - rt.freeMemory()
        "nh=${Debug.getNativeHeapAllocatedSize() / mb}M jh=${jh / mb}M"
    } catch (_: Throwable) { "mem=?" }

    /**
     * Volatile because note reads it from callback and worker threads.
     */
    @Volatile private var installed = false
    @Volatile private var appCtx: Context? = null

    /**
     * Creates the directory on every call, so a deleted directory comes back. mkdirs reporting
     * false for an existing directory is ignored.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    /** 미처리 예외 핸들러와 액티비티·메모리 콜백을 건다. 한 번만 설치된다. */
    fun install(app: Application) {
        // A second call returns here, so the handler is not wrapped twice and callbacks are not
        // registered twice.
        if (installed) return
        installed = true
        appCtx = app.applicationContext
        try {
            // Kept so that handleUncaught can pass the exception on once the files are written.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                handleUncaught(app, previous, thread, error)
            }
            // Each lifecycle transition becomes a ring entry with the activity's simple class
            // name.
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(a: Activity, s: Bundle?) { note("${a.javaClass.simpleName} 생성") }
                override fun onActivityStarted(a: Activity) { note("${a.javaClass.simpleName} 보임") }
                override fun onActivityResumed(a: Activity) { note("${a.javaClass.simpleName} 앞") }
                override fun onActivityPaused(a: Activity) { note("${a.javaClass.simpleName} 뒤로(pause)") }
                override fun onActivityStopped(a: Activity) { note("${a.javaClass.simpleName} 안 보임(stop)") }
                override fun onActivityDestroyed(a: Activity) { note("${a.javaClass.simpleName} 끝남") }
                override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
            })
            // 메모리 trim 레벨과 메모리 부족을 기록한다.
            app.registerComponentCallbacks(object : ComponentCallbacks2 {
                override fun onTrimMemory(level: Int) { note("메모리 경고 trim=$level") }
                override fun onLowMemory() { note("메모리 부족 onLowMemory") }
                override fun onConfigurationChanged(c: Configuration) {}
            })
        } catch (_: Throwable) {}
    }

    /**
     * Runs on the crashing thread. Write failures are swallowed so the handoff below always
     * happens.
     */
    private fun handleUncaught(
        app: Application,
        previous: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        error: Throwable,
    ) {
        try { writeCrash(app, thread, error) } catch (_: Throwable) {}
        // 기존 핸들러로 넘기고, 없으면 프로세스를 직접 끝낸다.
        if (previous != null) previous.uncaughtException(thread, error)
        else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10) }
    }

    /**
     * The crash file is written first. If that write throws, the summary file is skipped and the
     * exception reaches handleUncaught's catch.
     */
    private fun writeCrash(ctx: Context, thread: Thread, error: Throwable) {
        val body = CrashReportText.formatCrash(
            timeMillis = System.currentTimeMillis(),
            threadName = thread.name,
            processName = processName(ctx),
            exceptionClass = error.javaClass.name,
            message = error.message,
            stack = CrashReportText.stackLines(error),
            lastScreen = lastScreen,
            recent = synchronized(recent) { recent.toList() },
        )
        // Overwrites any earlier crash file that collectOnStart has not yet consumed.
        File(dir(ctx), CRASH_FILE).writeText(body)
        // 예외 요약은 별도 파일로 — 실패해도 크래시 파일은 남는다.
        try {
            File(dir(ctx), DIAG_FILE).writeText(
                AppErrorReport.summary(
                    error,
                    "thread=${thread.name} proc=${processName(ctx)} screen=${lastScreen ?: "?"} at=${CrashReportText.time(System.currentTimeMillis())}",
                ),
            )
        } catch (_: Throwable) {}
    }

    /**
     * On API 28 and above the real process name is used. Below that, secondary processes report
     * the package name.
     */
    private fun processName(ctx: Context): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else ctx.packageName

    /** 앱 시작 때 호출: 직전 세션의 크래시 파일과 새 종료 이력을 모아 합본 보고를 [pending]에 올리고,
     *  진단 리포트를 돌려준다. 도중에 실패하면 null. */
    fun collectOnStart(ctx: Context): StartResult? {
        // Any exception returns null, and files already written or deleted before it stay that
        // way.
        return try {
            val dir = dir(ctx)
            val crashFile = File(dir, CRASH_FILE)
            val crashText = if (crashFile.exists()) crashFile.readText() else null

            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // With no stored key, a day back is used: 24 * 60 * 60 * 1000 = 86,400,000 ms before
            // now.
            val lastSeen = prefs.getLong(KEY_EXIT_SEEN, now - 24L * 60 * 60 * 1000) // 처음엔 최근 1일만
            val recordsAndReasons = readExits(ctx, lastSeen)
            val newExits = CrashReportText.newExits(recordsAndReasons.map { it.first }, lastSeen, ctx.packageName)
            // Stores the newest reported timestamp and never moves backward. For example, with
            // lastSeen 1000 and new exits at 1500 and 1200 it stores 1500, and with no new exits
            // it keeps 1000, so an exit is not reported twice.
            prefs.edit().putLong(KEY_EXIT_SEEN, (newExits.maxOfOrNull { it.timestamp } ?: lastSeen).coerceAtLeast(lastSeen)).apply()

            // 합본 보고(크래시/종료 이력) — 앞에 쌓인 보고가 있으면 그 뒤에 이어 붙인다.
            val pendingFile = File(dir, PENDING_FILE)
            // A null banner means nothing new, so the pending file stays as it was.
            val banner = CrashReportText.banner(crashText, newExits)
            if (banner != null) {
                // The banner is followed by a blank line, which is where loadPending splits the
                // summary from the full text.
                val body = buildString {
                    append(banner).append('\n').append('\n')
                    if (crashText != null) append(crashText.trimEnd()).append('\n').append('\n')
                    for (e in newExits) append(CrashReportText.formatExit(e).trimEnd()).append('\n').append('\n')
                    append("패키지: ${ctx.packageName}").append('\n')
                    val priorPending = if (pendingFile.exists()) pendingFile.readText() else null
                    // Older reports go after the new one, and only their first 20,000 characters
                    // are kept.
                    if (!priorPending.isNullOrBlank()) append('\n').append("════ 그 전 기록 ════").append('\n').append(priorPending.take(20_000))
                }
                pendingFile.writeText(body)
            }
            // Deleted only after the merge is written. If the write throws, the catch returns
            // first and the crash file is read again on the next start.
            if (crashText != null) crashFile.delete()

            // 미처리 예외 요약 — 읽은 뒤 지운다.
            val diagFile = File(dir, DIAG_FILE)
            val diagText = if (diagFile.exists()) diagFile.readText() else null
            // Deleted as soon as it is read, so a summary goes into one start's reports only.
            if (diagText != null) diagFile.delete()
            val diagReports = CrashReportText.diagReports(diagText, newExits)

            // 직전 최근 기록 — 네이티브 크래시 때만 붙인다.
            val recentFile = File(dir, RECENT_FILE)
            // Recent notes are attached only when some new exit is a native crash. Header and
            // notes together are cut to 8,000 characters.
            val recentReports = if (newExits.any { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }) {
                val recentText = if (recentFile.exists()) recentFile.readText() else null
                recentText?.takeIf { it.isNotBlank() }?.let {
                    listOf("app_crash_native:recent" to "네이티브 다운 직전 기록(마지막 화면=${lastScreenFromRecent(it)})\n$it".take(8000))
                } ?: emptyList()
            } else emptyList()

            // 네이티브 크래시 tombstone 요약.
            val tombstoneReports = newExits
                .filter { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && !it.trace.isNullOrBlank() }
                .map { "app_crash_native:tombstone" to "CRASH_NATIVE ${CrashReportText.time(it.timestamp)} ${it.processName}\n${it.trace}" }

            // Order is summary reports, then recent notes, then tombstones.
            val reports = diagReports + recentReports + tombstoneReports

            // dex 손상형 크래시면 이력을 쌓고, 결제 화면이 아니면 치유 조건을 본다.
            val crashSource = diagText ?: crashText
            // The exception summary is preferred, and the crash file is used only when no summary
            // exists.
            val dexCorrupt = DexHealPolicy.isDexCorruptionCrash(crashSource)
            var dexHealWould = false
            if (dexCorrupt) {
                // The earlier history plus now is pruned against now and saved with commit, which
                // writes synchronously.
                val history = DexHealPolicy.prune(DexHealPolicy.parse(prefs.getString("dex_crash_history", null)) + now, now)
                prefs.edit().putString("dex_crash_history", history.joinToString(",")).commit()
                // When the crash screen is a payment screen, dexHealWould stays false.
                if (!DexHealPolicy.isPaymentScreen(DexHealPolicy.crashScreen(crashSource))) {
                    dexHealWould = DexHealPolicy.shouldHeal(
                        history,
                        DexHealPolicy.parseAttempts(prefs.getString("dex_heal_attempts", null)),
                        20389,
                        now,
                    )
                }
            }

            // Runs even when nothing new was found, so an undismissed earlier report is shown
            // again on this start.
            loadPending(pendingFile)
            // The ANR filter compares by identity, so only records that newExits returned as the
            // same objects keep their ApplicationExitInfo.
            StartResult(
                errorType = CrashReportText.diagErrorType(crashText, newExits, "crashdiag"),
                detail = CrashReportText.diagDetail(ctx.packageName, crashText, newExits),
                reports = reports,
                anrMain = anrMainLoader(recordsAndReasons.filter { (rec, _) -> newExits.any { it === rec } }),
                dexHealSuggested = false,
                dexCorrupt = dexCorrupt,
                dexHealWould = dexHealWould,
            )
        } catch (_: Throwable) { null }
    }

    /**
     * Takes the last line holding the noteScreen marker. For example, "… 화면 → Cart" gives "Cart",
     * and no such line gives "?".
     */
    private fun lastScreenFromRecent(notes: String): String =
        notes.lineSequence().lastOrNull { it.contains("화면 → ") }?.substringAfter("화면 → ") ?: "?"

    /** dex 치유 시도를 기록하고 dex 크래시 이력을 비운다. 저장에 성공하면 true. */
    fun markDexHealAttempt(ctx: Context): Boolean = try {
        // The new attempt is appended and the crash history is removed in one edit. The result is
        // commit's return value.
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val attempts = DexHealPolicy.parseAttempts(prefs.getString("dex_heal_attempts", null)) +
            DexHealPolicy.Attempt(System.currentTimeMillis(), 20389)
        prefs.edit().putString("dex_heal_attempts", DexHealPolicy.formatAttempts(attempts))
            .remove("dex_crash_history").commit()
    } catch (_: Throwable) { false }

    /** 디스크의 합본 보고를 [pending]에 올린다. 없거나 비었으면 null. 요약은 첫 빈 줄 앞까지. */
    private fun loadPending(f: File) {
        // A blank file counts as no report.
        val text = (if (f.exists()) f.readText() else null)?.takeIf { it.isNotBlank() }
        // When the text has no blank line, the whole text also becomes the summary.
        pending.value = text?.let { Pending(it.substringBefore("\n\n"), it) }
    }

    /** 합본 보고 파일을 지우고 [pending]을 비운다. */
    fun dismiss(ctx: Context) {
        // A failed delete is ignored, but pending is still cleared so the banner hides.
        try { File(dir(ctx), PENDING_FILE).delete() } catch (_: Throwable) {}
        pending.value = null
    }

    /** 마지막으로 본 시각 뒤의 OS 종료 이력(API 30+) 최근 5건. ANR이면 원본 info를 짝으로 돌려주어
     *  나중에 메인 스레드 구간을 읽게 한다. */
    private fun readExits(ctx: Context, lastSeen: Long): List<Pair<CrashReportText.ExitRecord, Any?>> {
        // Exit history needs API 30, so older devices report no exits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return emptyList()
        val pkg = ctx.packageName
        return try {
            // Asks for up to 10 records, then filters them. After sorting newest first, at most 5
            // remain.
            am.getHistoricalProcessExitReasons(pkg, 0, 10)
                .filter { it.timestamp > lastSeen }
                .filter { (it.processName ?: pkg).let { p -> p == pkg || p.startsWith("$pkg:") } } // 보조 프로세스(pkg:이름) 포함
                .sortedByDescending { it.timestamp }
                .take(5)
                .map { info ->
                    val trace = when (info.reason) {
                        // The trace is cut to 60 lines first, then to 8,000 characters. A read
                        // failure gives a null trace.
                        ApplicationExitInfo.REASON_ANR -> runCatching {
                            info.traceInputStream?.bufferedReader()
                                ?.use { r -> r.lineSequence().take(TRACE_MAX_LINES).joinToString("\n").take(TRACE_MAX_CHARS) }
                        }.getOrNull()
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> nativeTombstone(info)
                        else -> null
                    }
                    // The original info is paired only for ANRs, and every other reason pairs with
                    // null.
                    CrashReportText.ExitRecord(
                        timestamp = info.timestamp,
                        reason = info.reason,
                        processName = info.processName ?: pkg,
                        description = info.description,
                        pssKb = info.pss,
                        rssKb = info.rss,
                        trace = trace,
                        pid = info.pid,
                        importance = info.importance,
                    ) to (info.takeIf { it.reason == ApplicationExitInfo.REASON_ANR })
                }
        } catch (_: Throwable) {
            // A failure here yields no exits, so the stored seen timestamp does not advance.
            emptyList()
        }
    }

    /** 네이티브 크래시 tombstone의 앞부분에서 출력 가능한 글자 구간만 뽑는다. API 31 미만이거나 읽지 못하면
     *  신호 번호만 남긴다. */
    private fun nativeTombstone(info: ApplicationExitInfo): String {
        // status is printed as the signal value, together with the device API level.
        val head = "signal=${info.status} api=${Build.VERSION.SDK_INT}"
        // Below API 31 the stream is not read, and a fixed note is returned instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "$head tombstone=안드로이드11은 앱에서 못 읽음"
        return runCatching {
            // Reads at most 262,144 bytes, keeps the printable runs, and cuts the result to 8,000
            // characters. A null stream or a failure falls back to "tombstone=없음".
            info.traceInputStream?.use {
                "$head\n" + DexHealPolicy.printableRuns(it.readNBytesCompat(TOMBSTONE_MAX_BYTES)).take(TRACE_MAX_CHARS)
            }
        }.getOrNull() ?: "$head tombstone=없음"
    }

    /** ANR 종료마다 트레이스에서 메인 스레드 구간을 읽어 리포트로 만드는 지연 로더. 읽지 못한 건 건너뛴다. */
    private fun anrMainLoader(items: List<Pair<CrashReportText.ExitRecord, Any?>>): () -> List<Pair<String, String>> = {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) emptyList() else
        items.mapNotNull { (rec, o) ->
            val info = o as? ApplicationExitInfo ?: return@mapNotNull null
            // Reopens the ApplicationExitInfo trace stream on each call, so the loader can run
            // more than once. Pairs with no info, no stream or a failed parse are dropped.
            val main = runCatching {
                info.traceInputStream?.bufferedReader()
                    ?.use { HangReport.mainThreadSectionFrom(it.lineSequence()) }
            }.getOrNull() ?: return@mapNotNull null
            "app_anr:main" to "ANR ${CrashReportText.time(rec.timestamp)} ${rec.processName}\n$main"
        }
    }

    /** [collectOnStart]의 결과 — 오류 종류, 상세, 리포트 목록과 ANR 메인 스레드 로더, dex 치유 판단. */
    data class StartResult(
        val errorType: String,
        val detail: String,
        val reports: List<Pair<String, String>> = emptyList(),
        val anrMain: () -> List<Pair<String, String>> = { emptyList() },
        val dexHealSuggested: Boolean = false,
        val dexCorrupt: Boolean = false,
        val dexHealWould: Boolean = false,
    )
}

/** 최대 [max] 바이트까지 읽는다. */
private fun InputStream.readNBytesCompat(max: Int): ByteArray {
    // Each read asks for at most the bytes still allowed. With max 262,144 and a longer stream,
    // that is 32 reads of 8,192 bytes, and a read of 0 or end of stream stops earlier.
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (out.size() < max) {
        val read = read(buf, 0, minOf(8192, max - out.size()))
        if (read <= 0) break
        out.write(buf, 0, read)
    }
    return out.toByteArray()
}
