package kr.co.selraria.order.core.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 매 응답 코드를 [ServerRecovery] 와 [AuthRevocationPolicy] 에 넘긴다.
 * 응답은 소비하지 않고 그대로 반환한다. 네트워크 실패는
 * [ServerRecovery.observeFailure] 에 알린 뒤 그대로 전파한다.
 */
class AuthRevocationInterceptor(
    private val keyPresent: () -> Boolean,
    private val policy: AuthRevocationPolicy,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // 키 유무는 발신 시점 기준으로 판정한다.
        val hasKey = keyPresent()
        val response = try {
            chain.proceed(req)
        } catch (e: IOException) {
            // A failed call has no status code, so it is reported separately and rethrown
            // unchanged.
            ServerRecovery.observeFailure()
            throw e
        }
        // Every code reaches ServerRecovery, whether or not a key was sent.
        ServerRecovery.observe(response.code)
        // 저장된 키로 보낸 요청의 응답만 회수 판정에 넘긴다.
        if (hasKey) {
            policy.observe(req.method, req.url.encodedPath, response.code)
        }
        return response
    }
}
