package kr.co.selraria.order.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * HTTP 426 응답을 전역 "업데이트 필요" 신호로 승격한다. 응답은 그대로
 * 반환(소비하지 않음)해 기존 에러 핸들링이 깨지지 않게 한다.
 */
class AppUpgradeInterceptor(
    private val gate: AppUpgradeGate = AppUpgradeGate(),
    private val onUpgradeRequired: () -> Unit,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == AppUpgradeGate.UPGRADE_REQUIRED) {
            // 신호는 즉시 켜고, 콜백 호출 여부는 AppUpgradeGate 의 빈도 제한이 판단한다.
            AppUpgrade.markRequired()
            // Only the callback is throttled; the flag above is set on every 426.
            if (gate.shouldCheck(response.code)) {
                onUpgradeRequired()
            }
        }
        // The body is left unread, so callers still see the 426.
        return response
    }
}
