package kr.co.selraria.order.feature.idlead

/**
 * progress 배치 미지원 감지.
 *
 * 응답 상태코드가 배치 미지원 신호인지 분류하는 순수 로직.
 */
object AdImpressionBatchFallback {
    /** batch 엔드포인트 미지원으로 보는 상태코드: 401/403/404/405. */
    val UNSUPPORTED_CODES = setOf(401, 403, 404, 405)

    /**
     * 401 and 403 also count as unsupported; every other code, 5xx included, returns false.
     */
    fun isUnsupported(httpCode: Int): Boolean = httpCode in UNSUPPORTED_CODES
}
