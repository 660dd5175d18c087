package kr.co.selraria.order.feature.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 앱 결함 진단을 위한 포매터 모음. 안드로이드 프레임워크에 의존하지 않는다(Throwable·List만 다룸).
 *
 * 수거 시점 기기 화면의 "지난 다운" 배너와 exit-info형 진단 로그를 만드는 얇은 레이어다.
 */
object CrashReportText {

    // ── ApplicationExitInfo 이유 코드 한글화 ──────────────────────────

    const val REASON_UNKNOWN = 0
    /**
     * These values are matched against the raw reason ints stored in ExitRecord, so they must
     * equal the platform's ApplicationExitInfo codes.
     */
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_PERMISSION_CHANGE = 8
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_DEPENDENCY_DIED = 12
    const val REASON_OTHER = 13
    const val REASON_FREEZER = 14
    const val REASON_PACKAGE_STATE_CHANGE = 15
    const val REASON_PACKAGE_UPDATED = 16

    /** exit-info reason 코드 → 학생용 한글 설명. */
    fun reasonName(reason: Int): String = when (reason) {
        REASON_EXIT_SELF -> "앱이 스스로 종료(EXIT_SELF)"
        REASON_SIGNALED -> "신호로 죽음 — 다른 앱/시스템이 죽임(SIGNALED)"
        REASON_LOW_MEMORY -> "메모리 부족으로 시스템이 죽임(LOW_MEMORY)"
        REASON_CRASH -> "앱 오류로 다운(CRASH)"
        REASON_CRASH_NATIVE -> "네이티브 오류로 다운(CRASH_NATIVE)"
        REASON_ANR -> "응답 없음(ANR)"
        REASON_INITIALIZATION_FAILURE -> "시작 실패(INITIALIZATION_FAILURE)"
        REASON_PERMISSION_CHANGE -> "권한 변경(PERMISSION_CHANGE)"
        REASON_EXCESSIVE_RESOURCE_USAGE -> "자원 과다 사용으로 죽임(EXCESSIVE_RESOURCE_USAGE)"
        REASON_USER_REQUESTED -> "강제 종료 요청(USER_REQUESTED)"
        REASON_USER_STOPPED -> "사용자가 멈춤(USER_STOPPED)"
        REASON_DEPENDENCY_DIED -> "의존 프로세스가 죽어 함께 죽음(DEPENDENCY_DIED)"
        REASON_OTHER -> "기타 시스템 종료(OTHER)"
        REASON_FREEZER -> "얼림(FREEZER)"
        REASON_PACKAGE_STATE_CHANGE -> "앱 상태 변경(PACKAGE_STATE_CHANGE)"
        REASON_PACKAGE_UPDATED -> "앱 업데이트(PACKAGE_UPDATED)"
        else -> "알 수 없음(UNKNOWN $reason)"
    }

    /** 진단 로그 한 줄용 짧은 축약. */
    fun reasonTag(reason: Int): String = when (reason) {
        REASON_CRASH -> "CRASH"
        REASON_LOW_MEMORY -> "LOW_MEMORY"
        REASON_SIGNALED -> "SIGNALED"
        REASON_EXIT_SELF -> "EXIT_SELF"
        REASON_ANR -> "ANR"
        REASON_USER_STOPPED -> "USER_STOPPED"
        REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        REASON_PACKAGE_UPDATED -> "UPDATED"
        REASON_PACKAGE_STATE_CHANGE -> "PKG_STATE"
        REASON_PERMISSION_CHANGE -> "PERMISSION"
        REASON_FREEZER -> "FREEZER"
        REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        REASON_INITIALIZATION_FAILURE -> "INIT_FAIL"
        REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE"
        REASON_USER_REQUESTED -> "USER_REQUESTED"
        REASON_OTHER -> "OTHER"
        else -> "UNKNOWN"
    }

    /**
     * exit history(시간 내림차순 가정 아님) 중 직전 확인([lastSeen]) 이후 + 본 프로세스
     * (패키지 또는 ":sub" 프로세스) 기록만 최신순으로, 최대 [limit]건. 순수 함수.
     */
    fun newExits(
        all: List<ExitRecord>,
        lastSeen: Long,
        packageName: String,
        limit: Int = 5,
    ): List<ExitRecord> =
        all.filter {
            // The comparison is strict, so a record stamped exactly at lastSeen counts as already
            // seen. Only the exact package name or names continuing with ":" match.
            it.timestamp > lastSeen &&
                (it.processName == packageName || it.processName.startsWith("$packageName:"))
        }.sortedByDescending { it.timestamp }.take(limit)

    // ── 시각 포맷 ─────────────────────────────────────────────────────

    const val BANNER_LINES = 3

    const val DIAG_DETAIL_MAX = 300

    const val DIAG_ERROR_TYPE_MAX = 60

    /** "yyyy-MM-dd HH:mm:ss". 포맷터는 호출마다 새로 만든다(스레드 무관). [tz] 기본 = 기기 시간대. */
    fun time(millis: Long, tz: TimeZone = TimeZone.getDefault()): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)
            .apply { timeZone = tz }
        return f.format(Date(millis))
    }

    // ── 예외 스택 (프레임워크 의존을 호출부에 두기 위해 분리) ──────────

    /** [stackLines] 기본 줄 수. */
    const val STACK_LINES = 40

    /** 스택 최상단 [max]줄. 빈 줄은 버린다.(Throwable.stackTraceToString() 결과 사용) */
    fun stackLines(t: Throwable, max: Int = STACK_LINES): List<String> =
        t.stackTraceToString().lines().map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .take(max)

    fun formatCrash(
        timeMillis: Long,
        threadName: String,
        processName: String,
        exceptionClass: String,
        message: String?,
        stack: List<String>,
        lastScreen: String?,
        recent: List<String>,
        tz: TimeZone = TimeZone.getDefault(),
    ): String = buildString {
        // crashName() reads only the first line and strips the "예외: " prefix, so this line must
        // stay first.
        appendLine("예외: $exceptionClass")
        appendLine("메시지: ${message ?: "(없음)"}")
        appendLine("시각: ${time(timeMillis, tz)}")
        appendLine("스레드: $threadName / 프로세스: $processName")
        appendLine("마지막 화면: ${lastScreen ?: "(모름)"}")
        // crashTopLines() finds the stack by the "── 스택" prefix and stops at the next "── " line.
        // These header strings must stay in sync with it.
        appendLine("── 스택(앞 ${stack.size}줄) ──")
        stack.forEach { appendLine(it) }
        if (recent.isNotEmpty()) {
            appendLine("── 직전 기록 ──")
            recent.forEach { appendLine(it) }
        }
    }

    /** "지난 다운" 배너 한 줄용 — 크래시 리포트 첫 줄에서 예외 클래스 이름을 뽑는다. 비어 있으면 폴백. */
    fun crashName(report: String): String =
        report.lineSequence().firstOrNull()
            ?.removePrefix("예외: ")?.trim()
            .orEmpty().ifEmpty { "알 수 없는 예외" }

    /** "── 스택 … ──" 헤더 다음부터 [n]줄(다음 헤더 전까지, 빈 줄 제외). 없으면 빈 리스트. 배너에 임베드. */
    fun crashTopLines(report: String, n: Int = 3): List<String> {
        val lines = report.lines()
        val i = lines.indexOfFirst { it.startsWith("── 스택") }
        if (i < 0) return emptyList()
        // Stopping at the next "── " header keeps the "직전 기록" lines out of the stack excerpt.
        return lines.drop(i + 1).takeWhile { !it.startsWith("── ") }
            .filter { it.isNotBlank() }
            .take(n)
    }

    /** exit-info에서 뽑은 종료 기록 한 건. */
    data class ExitRecord(
        val timestamp: Long,
        val reason: Int,
        val processName: String,
        val description: String?,
        val pssKb: Long = 0,
        val rssKb: Long = 0,
        val trace: String? = null,
        val mainTrace: String? = null,
        val pid: Int = 0,
        val importance: Int = 0,
    )

    /** 사람이 읽는 exit-info 블록. */
    fun formatExit(e: ExitRecord, tz: TimeZone = TimeZone.getDefault()): String = buildString {
        appendLine("지난 종료: ${reasonName(e.reason)}")
        appendLine("시각: ${time(e.timestamp, tz)} / 프로세스: ${e.processName}" +
            if (e.pid > 0) " pid=${e.pid} 중요도=${e.importance}" else "")
        if (!e.description.isNullOrBlank()) appendLine("설명: ${e.description}")
        /**
         * Integer division truncates, so 1536 KB shows as 1MB and anything under 1024 KB as 0MB.
         */
        if (e.pssKb > 0 || e.rssKb > 0) appendLine("메모리: PSS ${e.pssKb / 1024}MB, RSS ${e.rssKb / 1024}MB")
        if (!e.trace.isNullOrBlank()) {
            appendLine("── ANR 기록(앞부분) ──")
            append(e.trace.trimEnd()).appendLine()
        }
    }

    /**
     * 자동 배너 본문(최대 [BANNER_LINES]+1줄):
     * 1) 실크래시 리포트가 있으면 "지난 다운: [이름]" + 스택 상위 3줄
     * 2) 없으면 첫 비정상 exit "[이유 한글] · [시각]" + (트레이스가 있으면 앞 3줄 / 아니면 설명 한 줄)
     * 3) 둘 다 없으면 [null] — 배너 안 띄움.
     */
    fun banner(crash: String?, exits: List<ExitRecord>, tz: TimeZone = TimeZone.getDefault()): String? {
        if (crash != null) {
            // The result has at most BANNER_LINES + 1 lines: the name line plus up to three stack
            // lines.
            return (listOf("지난 다운: ${crashName(crash)}") + crashTopLines(crash, BANNER_LINES))
                .joinToString("\n")
        }
        // 비정상 종료 중 목록의 첫 항목. 정상 종료는 여기서 배너 안 됨.
        val latest = exits.firstOrNull { isAbnormal(it.reason) } ?: return null
        // The trace is preferred over the description. An exit with neither yields the header line
        // alone.
        val detail = when {
            !latest.trace.isNullOrBlank() ->
                latest.trace.lines().filter { it.isNotBlank() }.take(BANNER_LINES)
            !latest.description.isNullOrBlank() -> listOf(latest.description)
            else -> emptyList()
        }
        return (listOf("지난 다운: ${reasonName(latest.reason)} · ${time(latest.timestamp, tz)}") + detail)
            .joinToString("\n")
    }

    // ── 로컬 진단 로그 포맷 ──

    /** 로컬 적재용 간단 에러 라벨: `[tag] crash:Class exit:TAG`. [DIAG_ERROR_TYPE_MAX] 안 클램프. 순수 함수. */
    fun diagErrorType(crash: String?, exits: List<ExitRecord>, tag: String = "evatest"): String {
        val parts = mutableListOf(tag)
        // Keeps only the simple class name, so "java.io.IOException" becomes "crash:IOException",
        // which helps the label fit DIAG_ERROR_TYPE_MAX.
        if (crash != null) parts.add("crash:${crashName(crash).substringAfterLast('.')}")
        exits.firstOrNull { isAbnormal(it.reason) }?.let { parts.add("exit:${reasonTag(it.reason)}") }
        return clip(parts.joinToString(" "), DIAG_ERROR_TYPE_MAX)
    }

    /**
     * 로컬 적재용 detail: 가용 디테일을 한 줄로. [DIAG_DETAIL_MAX] 안으로 클램프. 순수 함수.
     * 크래시 요약(클래스+스택 2줄) + 비정상 exit 최대 3건(태그@HH:mm:ss [설명]).
     */
    fun diagDetail(packageName: String, crash: String?, exits: List<ExitRecord>, tz: TimeZone = TimeZone.getDefault()): String =
        buildString {
            append("pkg=").append(packageName)
            // When the report has no stack header, crashTopLines() is empty and only a trailing
            // space follows the name.
            if (crash != null) append(" | ").append(crashName(crash)).append(" ")
                .append(crashTopLines(crash, 2).joinToString(" "))
            // Exits are taken in list order, so callers pass them newest first, as newExits()
            // returns them.
            for (e in exits.filter { isAbnormal(it.reason) }.take(3)) {
                append(" | ")
                // Index 11 is where "HH" starts in the "yyyy-MM-dd HH:mm:ss" pattern from time().
                // Changing that pattern, or a year with more than four digits, shifts this cut.
                append(reasonTag(e.reason)).append('@').append(time(e.timestamp, tz).substring(11)) // HH:mm:ss
                if (!e.description.isNullOrBlank()) append(' ').append(e.description)
            }
        }.let { clip(it, DIAG_DETAIL_MAX) }

    /**
     * 진단 리포트 목록을 `(errorType, detail)` 쌍으로 만든다.
     * 크래시 리포트가 있으면 한 건 + 비정상 exit 최대 5건(각 20줄 이내).
     */
    fun diagReports(diag: String?, exits: List<ExitRecord>, tz: TimeZone = TimeZone.getDefault()): List<Pair<String, String>> {
        val reports = mutableListOf<Pair<String, String>>()
        if (!diag.isNullOrBlank()) {
            // Takes the text before the first colon, then the part after the last dot. For
            // example, "java.lang.IllegalStateException: boom" gives "IllegalStateException". A
            // string always has at least one line, so first() cannot fail here.
            val cls = diag.lineSequence().first().substringBefore(':').substringAfterLast('.')
            // Only the label is clipped. The detail keeps the whole trimmed report.
            reports.add(clip("app_crash:$cls", DIAG_ERROR_TYPE_MAX) to diag.trim())
        }
        // 비정상 종료마다 한 행씩.
        for (e in exits.filter { isAbnormal(it.reason) }.take(5)) {
            // Blank lines are dropped before the 20-line cap, so the cap counts only lines with
            // content.
            val detail = formatExit(e, tz).lines().filter { it.isNotBlank() }.take(20).joinToString("\n")
            reports.add("app_exit:${reasonTag(e.reason)}" to detail)
        }
        return reports
    }

    /**
     * Results never exceed max characters: a long input keeps max - 1 characters plus "…", so
     * clip("abcdef", 4) gives "abc…". A max of 0 makes take() throw on the negative count.
     */
    fun clip(s: String, max: Int) = if (s.length > max) s.take(max - 1) + "…" else s

    /** 앱 업데이트·권한 변경·앱 상태 변경은 결함이 아니므로 자동 배너 후보에서 제외. */
    fun isAbnormal(reason: Int): Boolean =
        reason != REASON_PACKAGE_UPDATED &&
            reason != REASON_PERMISSION_CHANGE &&
            reason != REASON_PACKAGE_STATE_CHANGE
}
