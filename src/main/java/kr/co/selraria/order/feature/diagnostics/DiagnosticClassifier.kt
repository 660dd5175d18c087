package kr.co.selraria.order.feature.diagnostics

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * 요청 진단 분류 (순수).
 *
 *  - 경로는 `/v1/`부터 자르고 id 자리를 `:id`로 바꾼다. 예: `/v1/tablets/ab12/heartbeat` → `/v1/tablets/:id/heartbeat`.
 *  - 진단 업로드 경로 자체는 기록하지 않는다(실패 기록이 다시 업로드 실패를 낳지 않게).
 */
object DiagnosticClassifier {
    /** 다음 세그먼트가 id인 컬렉션. */
    private val ID_PARENTS = setOf("tablets", "commands", "ads")
    /** id 자리에 오지만 id가 아닌 세그먼트. */
    private val LITERALS = setOf("impressions")
    private val UUID_LIKE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private val DIGITS = Regex("^[0-9]+$")

    /** 기록 대상 경로인가: API(`/v1/`) 경로이고 진단 업로드가 아닌 것. */
    fun shouldRecord(path: String): Boolean {
        val api = apiPath(path) ?: return false
        // Trailing slashes are ignored, so "/v1/diagnostics/" is skipped as well.
        return !api.trimEnd('/').endsWith("/diagnostics")
    }

    /** `/v1/`부터의 경로, id는 `:id`로. API 경로가 아니면 null. */
    fun apiPath(path: String): String? {
        val start = path.indexOf("/v1/")
        if (start < 0) return null
        // The leading slash is dropped so that "v1" is the first segment and is rejoined below.
        val segments = path.substring(start + 1).split('/')
        val out = segments.mapIndexed { i, seg ->
            val prev = if (i > 0) segments[i - 1] else null
            when {
                // Empty segments from double or trailing slashes are kept, so the slash layout
                // survives the rejoin.
                seg.isEmpty() -> seg
                // Any segment after a known collection becomes :id. For example, /v1/ads/x9
                // becomes /v1/ads/:id, while /v1/ads/impressions stays as it is.
                prev in ID_PARENTS && seg !in LITERALS -> ":id"
                UUID_LIKE.matches(seg) || DIGITS.matches(seg) -> ":id"
                else -> seg
            }
        }
        return "/" + out.joinToString("/")
    }

    /** 네트워크 예외의 종류. */
    fun errorType(e: IOException): String = when (e) {
        is SocketTimeoutException -> "timeout"
        is UnknownHostException -> "dns"
        is ConnectException -> "connect"
        is SSLException -> "ssl"
        is InterruptedIOException -> "timeout"
        else -> "io"
    }

    /** 요청 종류 한 줄. 예: `POST /v1/tablets/:id/heartbeat`. */
    fun requestKind(method: String, path: String): String = "$method ${apiPath(path) ?: path}".take(80)

    /** 실패 종류: HTTP 코드가 있으면 `http_5xx`/`http_4xx`, 네트워크 예외면 [errorType], 그 밖엔 예외 클래스명. */
    fun errorTypeOf(t: Throwable, httpCode: Int?): String = when {
        httpCode != null && httpCode in 500..599 -> "http_5xx"
        httpCode != null && httpCode in 400..499 -> "http_4xx"
        // Other codes keep their number, e.g. 302 becomes "http_302".
        httpCode != null -> "http_$httpCode"
        t is IOException -> errorType(t)
        else -> t.javaClass.simpleName.ifEmpty { "error" }
    }
}
