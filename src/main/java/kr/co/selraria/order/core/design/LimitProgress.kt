package kr.co.selraria.order.core.design

/**
 * 한도 대비 누적 사용액 진행 상태. 순수 계산 로직.
 *
 * - [ratio]: 0.0~1.0 비율(사용액/한도). 한도를 넘으면 1.0 으로 클램프.
 * - [exceeded]: 누적이 한도를 초과하면 true.
 * - [remaining]: 남은 금액(0 미만 없음).
 * - limit <= 0 이면 한도가 없으므로 모든 값을 0 기준으로 돌려준다.
 */
data class LimitProgress(
    val ratio: Float,
    val exceeded: Boolean,
    val remaining: Long,
) {
    companion object {
        fun of(used: Long, limit: Long): LimitProgress {
            // A limit of zero or less means no limit, and it also prevents division by zero.
            if (limit <= 0L) return LimitProgress(ratio = 0f, exceeded = false, remaining = 0L)
            // Negative usage counts as zero. Used 150 with limit 100 gives ratio 1.0, exceeded,
            // and 0 remaining. Used equal to limit is not exceeded.
            val u = used.coerceAtLeast(0L)
            val exceeded = u > limit
            val ratio = (u.toFloat() / limit.toFloat()).coerceIn(0f, 1f)
            val remaining = if (exceeded) 0L else limit - u
            return LimitProgress(ratio = ratio, exceeded = exceeded, remaining = remaining)
        }
    }
}
