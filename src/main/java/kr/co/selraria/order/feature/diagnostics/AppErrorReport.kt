package kr.co.selraria.order.feature.diagnostics

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 잡힌 예외를 로컬 로그에 남기고 진단 로그로 전송한다. 같은 오류의 반복 전송과
 * 프로세스당 전송 수를 제한한다.
 */
object AppErrorReport {

    /** 한 블록 텍스트 상한. */
    const val DETAIL_MAX = 300

    /** 요약에 넣는 스택 줄 수. */
    const val STACK_LINES = 15

    /** 한 오류를 나누는 블록 수 상한. */
    const val MAX_CHUNKS = 8

    /** 프로세스당 전송 상한 — 넘으면 더 보내지 않는다. */
    private const val MAX_PER_PROCESS = 200

    /** 같은 오류(where+type+msg) 재전송 억제 창(ms). */
    private const val DEDUPE_MS = 60_000L

    @Volatile private var sentCount = 0
    private val lastSent = HashMap<String, Long>()

    /** 사람이 읽는 요약 — 예외 타입·메시지, [extra], 스택 앞부분 [maxLines] 줄. */
    fun summary(t: Throwable, extra: String? = null, maxLines: Int = STACK_LINES): String = buildString {
        append(t::class.java.name).append(": ").append(t.message ?: "(메시지 없음)")
        if (!extra.isNullOrBlank()) append('\n').append(extra)
        t.stackTraceToString().lines().drop(1)
            .map { it.trim() }.filter { it.isNotBlank() }.take(maxLines)
            .forEach { append('\n').append(it) }
    }

    /**
     * 긴 텍스트를 `max - 8` 자 단위로 나눠 최대 [maxChunks] 개까지 "[n/m] " 접두를 붙인다.
     * 한 덩어리면 접두 없이 [max] 자로 자른다.
     */
    fun chunks(text: String, max: Int = DETAIL_MAX, maxChunks: Int = MAX_CHUNKS): List<String> {
        // Subtracting 8 leaves room for the "[n/m] " prefix. With max 300, pieces are 292 chars,
        // so at most 8 × 292 = 2336 chars survive and the rest is dropped.
        val parts = text.chunked(max - 8).take(maxChunks)
        // Empty text gives no pieces, so this still returns one empty block.
        return if (parts.size <= 1) listOf(text.take(max))
        else parts.mapIndexed { i, c -> "[${i + 1}/${parts.size}] $c" }
    }

    /** 같은 키를 [DEDUPE_MS] 안에 보냈거나 예산을 넘었으면 false, 아니면 기록하고 true. */
    internal fun shouldSend(key: String, now: Long): Boolean = synchronized(lastSent) {
        // The budget is checked before dedupe, so after 200 sends new keys are refused too. This
        // also caps lastSent at 200 entries.
        if (sentCount >= MAX_PER_PROCESS) return false
        lastSent[key]?.let { if (now - it < DEDUPE_MS) return false }
        // The time is stored only on an actual send, so suppressed repeats do not extend the 60 s
        // window.
        lastSent[key] = now; sentCount++
        true
    }

    /** 잡힌 예외를 로컬에 남기고 진단 전송을 시도한다. 예외를 던지지 않는다. */
    fun report(where: String, t: Throwable) {
        try {
            // Kept in its own try so a logging failure does not skip the note and the send.
            Log.e("NuruAppError", "잡힌 예외($where) — 앱은 계속", t)
        } catch (_: Throwable) {}
        try {
            // This is noted before dedupe, so every occurrence is recorded locally even when the
            // send is suppressed.
            CrashRecorder.note("app_error $where ${t::class.java.simpleName}")
            // 전송 과정의 예외도 삼킨다.
            if (!shouldSend("$where|${t::class.java.name}|${t.message}", System.currentTimeMillis())) return
            // The send budget and dedupe slot are already used here, even when no DiagnosticLog is
            // current.
            val d = DiagnosticsHolder.current ?: return
            send(d, "APP_ERROR $where", "app_error:${t::class.java.simpleName}", summary(t))
        } catch (_: Throwable) {}
    }

    /**
     * [CrashReportBudget] 이 블록 수만큼 허락할 때만 전송한다. 허락되지 않으면 false.
     */
    fun sendCrashBudgeted(
        ctx: Context, d: DiagnosticLog, requestKind: String, errorType: String, text: String,
    ): Boolean {
        // Asks for the same block count that send will produce for this text.
        if (!CrashReportBudget.allowChunks(ctx, chunks(text).size)) return false
        send(d, requestKind, errorType, text)
        return true
    }

    /**
     * 텍스트를 [chunks] 로 나눠 블록마다 request_failed 로 기록한다. 마지막 블록에만 done 을 켠다.
     */
    fun send(d: DiagnosticLog, requestKind: String, errorType: String, text: String) {
        val parts = chunks(text)
        parts.forEachIndexed { i, part ->
            d.record(
                "request_failed",
                requestKind.take(80), errorType = errorType.take(60),
                detail = part, flushAfter = i == parts.lastIndex,
            )
        }
    }

    /** 코루틴 예외를 [report] 로 넘기는 핸들러. */
    fun handler(where: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, t -> report(where, t) }
}
