package kr.co.selraria.order.feature.idlead

/**
 * 집계 결과 전송 포트.
 * [sendBatch]는 광고별 결과 맵을 돌려준다.
 */
interface AdImpressionSendPort {
    suspend fun send(adId: String, count: Int, periodStart: String, periodEnd: String)
    /**
     * A failure in any send propagates and skips the remaining items.
     */
    suspend fun sendBatch(items: List<AdImpressionItem>): Map<String, String>? {
        // 기본 구현: 한 건씩 전송
        items.forEach { send(it.adId, it.count, it.periodStart, it.periodEnd) }
        // The default returns no per-ad results, even when every send succeeded.
        return emptyMap()
    }
}
