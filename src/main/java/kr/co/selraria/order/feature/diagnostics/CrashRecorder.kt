package kr.co.selraria.order.feature.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 최근 충돌/ANR을 파일에 기록하고, 다음 실행 때 배너로 보여 줄 수 있게 보존한다.
 */
object CrashRecorder {

    /** 배너에 띄울 최근 충돌 한 건 */
    class Pending(val type: String, val banner: String, val full: String)

    /** 화면 상단에 띄울 최근 충돌 한 건 */
    private val _pending = mutableStateOf<Pending?>(null)
    /**
     * Read-only view for Compose. Only refresh and dismiss change it, and install never does.
     */
    val pending: State<Pending?> = _pending

    fun refresh(ctx: Context) { _pending.value = readLatest(ctx) }

    /** 이 종류의 기록은 더 보여 주지 않음 (파일은 삭제하지 않음) */
    fun dismiss(ctx: Context) {
        // No-op when nothing is pending. The saved value is compared with the bracket tag in
        // readLatest, so dismissing CRASH hides every later CRASH file until an ANR file replaces
        // it.
        val b = _pending.value?.type ?: return
        ctx.getSharedPreferences("eva_diag", Context.MODE_PRIVATE)
            .edit().putString("dismissed_bucket", b).apply()
        _pending.value = null
    }

    fun install(context: Context) {
        val appCtx = context.applicationContext
        // readLatest uses the same fallback, so writer and reader resolve the same file.
        val dir = appCtx.externalCacheDir ?: appCtx.cacheDir
        val sdk = Build.VERSION.SDK_INT

        // ── 충돌: 전역 핸들러가 죽기 직전에 스택을 받음 ──
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            writeCrash(dir, "CRASH", ex, "thread=" + thread.name + "\nsdk=" + sdk)
            // 기본 핸들러는 부르지 않는다.
        }

        // ── ANR(응답 정지) ──
        if (sdk >= 30) {
            try {
                val am = appCtx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // A null package and zeros ask for all recorded exits of this app. Only the first
                // ANR in the list is written, because of the break below.
                for (info in am.getHistoricalProcessExitReasons(null, 0, 0)) {
                    if (info.reason != ApplicationExitInfo.REASON_ANR) continue
                    val trace = try {
                        val stream = info.traceInputStream
                        if (stream != null) {
                            stream.use {
                                // Caps the trace at 512 * 1024 = 524,288 bytes so a large dump is
                                // not read whole.
                                val bytes = it.readNBytesCompat(512 * 1024)
                                String(bytes)
                            }
                        } else info.description ?: "(스택 수집 실패)"
                    } catch (e: Exception) { info.description ?: "(스택 수집 실패)" }

                    // The trace travels in the exception message, so printStackTrace writes it
                    // above this method's own frames.
                    writeCrash(
                        dir, "ANR",
                        RuntimeException("앱 응답 정지(ANR) 감지\n" + trace),
                        "reason=" + info.description + "\npid=" + info.pid + "\nsdk=" + sdk
                    )
                    break
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Minute precision with no year. Two reports in the same minute look identical.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm", Locale.US)

    private fun writeCrash(dir: File, type: String, t: Throwable, extra: String) {
        val file = File(dir, "eva_diag.txt")
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        // Because extra contains a newline, the first line is only "[CRASH] MM-dd HH:mm
        // (thread=main". The rest of extra follows on the next line.
        val body = "[" + type + "] " + stamp.format(Date()) + " (" + extra + ")\n" + sw.toString()
        // 여러 번 죽어도 가장 최근 것만 남김
        file.writeText(body)
    }

    /** 최신 진단 보고를 읽음. dismiss 했던 같은 종류면 숨김. */
    private fun readLatest(ctx: Context): Pending? {
        val file = File(ctx.externalCacheDir ?: ctx.cacheDir, "eva_diag.txt")
        if (!file.exists()) return null
        val full = try { file.readText() } catch (e: Exception) { return null }

        // Takes the text between the first "[" and the next "]", e.g. "CRASH" or "ANR".
        val type = full.substringAfter("[").substringBefore("]")
        val dismissed = ctx.getSharedPreferences("eva_diag", Context.MODE_PRIVATE)
            .getString("dismissed_bucket", null)
        if (type == dismissed) return null  // 이 종류는 이미 확인함

        // Checked top to bottom against the whole text, trace included; the first match wins.
        val desc = when {
            full.contains("KeyboardHandler") || full.contains("keySelected") ->
                "키오스크 키보드가 앱을 죽임"
            full.contains("ConnectivityManager") || full.contains("networkCallback") ->
                "와이파이/네트워크 상태 변화에서 죽음"
            full.contains("Timer") ->
                "타이머 스레드에서 죽음"
            full.contains("ConfigurationManagerGlobal") || full.contains("getResources") ->
                "화면/언어 상태 조회에서 죽음"
            full.contains("dispatchRequestErrorEvents") || full.contains("getSystemStatus") ->
                "키오스크 상태 확인에서 죽음"
            else -> type
        }
        val banner = "📱 $desc — ${full.lineSequence().first()}"
        return Pending(type = type, banner = banner, full = full)
    }
}

/** 최대 [max] 바이트까지 읽는다. */
private fun InputStream.readNBytesCompat(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    // Each read asks for at most the remaining bytes, so the result never exceeds max. A read of 0
    // or -1 ends the loop.
    while (out.size() < max) {
        val read = read(buf, 0, minOf(8192, max - out.size()))
        if (read <= 0) break
        out.write(buf, 0, read)
    }
    return out.toByteArray()
}
