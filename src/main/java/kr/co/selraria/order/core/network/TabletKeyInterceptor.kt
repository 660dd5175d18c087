package kr.co.selraria.order.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 매 요청에 `X-Tablet-Key` 를 부착합니다.
 * `keyProvider` 가 null 을 반환하면 헤더를 붙이지 않습니다.
 *
 * `versionCode` 가 주입되면 모든 요청에 `X-App-Version-Code` 를 함께 보냅니다.
 */
class TabletKeyInterceptor(
    private val keyProvider: () -> String?,
    private val versionCode: Int? = null
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // header() replaces any value already set under this name.
        versionCode?.let { builder.header("X-App-Version-Code", it.toString()) }
        // The key is read on every request, so a changed or cleared key applies to the next call.
        keyProvider()?.let { builder.header("X-Tablet-Key", it) }
        return chain.proceed(builder.build())
    }
}
