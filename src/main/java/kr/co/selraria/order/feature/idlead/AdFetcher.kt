package kr.co.selraria.order.feature.idlead

import java.io.File

/**
 * 광고 미디어 바이트 수신 경계.
 *
 * [checkSpace] 는 수신 중 누적 바이트 수로 호출되는 용량 가드다.
 */
interface AdFetcher {
    /**
     * Suspends, so it can only be called from a coroutine.
     */
    suspend fun fetch(url: String, dest: File, checkSpace: (budgetBytesSoFar: Long) -> Unit): Long
}
