/*
 * Times each HTTP call and passes results to the injected callbacks, but only for paths
 * DiagnosticClassifier marks as recordable. A 2xx reports the classified API path, or the raw
 * encoded path when there is none. A 5xx or an IOException on an uncanceled call reports the
 * request kind, elapsed milliseconds, an error type and a short message. The response is returned
 * and the exception rethrown unchanged.
 */
package kr.co.selraria.order.feature.diagnostics

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 요청 결과를 진단 콜백으로 전달하는 OkHttp 인터셉터.
 *
 * 기록 대상 경로에 대해 2xx는 [onSuccess]로, 5xx와 네트워크 예외(취소 제외)는
 * [onFailure]로 보고한다. 4xx는 기록하지 않는다. 콜백 실패는 요청에 영향을 주지 않는다.
 */
class DiagnosticRequestInterceptor(
    private val onFailure: (kind: String, durationMs: Long, errorType: String, errorMessage: String) -> Unit,
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onSuccess: (apiPath: String) -> Unit = {},
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // If the classifier throws, the request counts as not recordable, so no callback runs for
        // it.
        val recordable = runCatching { DiagnosticClassifier.shouldRecord(path) }.getOrDefault(false)
        val started = elapsedMillis()
        return try {
            val response = chain.proceed(request)
            if (recordable && response.code in 200..299) {
                runCatching { onSuccess(DiagnosticClassifier.apiPath(path) ?: path) }
            }
            if (recordable && response.code in 500..599) {
                report(request.method, path, started, "http_5xx", "HTTP ${response.code}")
            }
            response
        } catch (exception: IOException) {
            // Canceled calls still rethrow but are not reported as failures.
            if (recordable && !chain.call().isCanceled()) {
                report(
                    method = request.method,
                    path = path,
                    started = started,
                    errorType = DiagnosticClassifier.errorType(exception),
                    errorMessage = exception.javaClass.simpleName,
                )
            }
            throw exception
        }
    }

    private fun report(method: String, path: String, started: Long, errorType: String, errorMessage: String) {
        runCatching {
            onFailure(
                DiagnosticClassifier.requestKind(method, path),
                (elapsedMillis() - started).coerceAtLeast(0L),
                errorType,
                errorMessage,
            )
        }
    }
}
