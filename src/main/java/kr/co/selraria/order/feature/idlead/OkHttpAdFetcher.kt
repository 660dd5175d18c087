package kr.co.selraria.order.feature.idlead

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 홍보 다운로드의 HTTP 구현. 파일로 스트리밍해 큰 미디어도 메모리에 쌓지 않고,
 * 앱 User-Agent 를 적용한다. OkHttp 블로킹 I/O 를 [runInterruptible] 로 취소 가능하게 실행한다.
 */
class OkHttpAdFetcher(
    private val client: OkHttpClient,
    private val userAgent: String,
) : AdFetcher {
    override suspend fun fetch(url: String, dest: File, checkSpace: (bytes: Long) -> Unit): Long =
        runInterruptible(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw AdHttpException(resp.code)
                val body = resp.body ?: throw IOException("빈 응답")
                val contentLength = body.contentLength() // 길이를 모르면 -1
                checkSpace(contentLength)
                // Overwrites any existing content of dest.
                FileOutputStream(dest).use { out ->
                    body.byteStream().use { input -> input.copyTo(out, bufferSize = 64 * 1024) }
                }
                // Returns the declared length, not the bytes copied. This is -1 when the length is
                // unknown.
                contentLength
            }
        }
}
