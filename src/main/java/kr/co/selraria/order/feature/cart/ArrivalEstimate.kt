package kr.co.selraria.order.feature.cart

/**
 * 장바구니 예상 도착 시각(ETA)의 **표시 상태**.
 *
 * 화면은 이 값을 그대로 받아 그리기만 한다 — *어떤* 정보로 이 상태에 도달했는지는
 * [ArrivalEstimate.of] 가 서버 신호와 준비 추정으로 결정한다.
 *
 * - [Arrival]: 도착 시각대 ([fromMinutes] ~ [toMinutes]분). [atLeast] = 준비 시간 미확정(하한).
 * - [PrepOnly]: 도착 시각 대신 준비만 끝나는 시점을 보여야 하는 구간. [atLeast] = 하한 주장.
 * - [Unknown]: 신뢰할 ETA 없음.
 */
sealed interface ArrivalEstimate {

    /** 도착 시각대. */
    data class Arrival(
        val fromMinutes: Int,
        val toMinutes: Int,
        val atLeast: Boolean,
    ) : ArrivalEstimate

    /** 준비 기반 신호. */
    data class PrepOnly(
        val minutes: Int,
        val atLeast: Boolean,
    ) : ArrivalEstimate

    /** 신뢰할 ETA 없음. */
    data object Unknown : ArrivalEstimate

    companion object {
        /**
         * 서버 신호 + 준비 추정을 표시 상태로 결정한다. 우선순위: 서버 ETA → 준비 추정 → Unknown.
         * 서버 ETA 가 있으면 준비 시간이 확정되지 않은 경우에만 하한으로 표시한다.
         */
        internal fun of(serverEta: ServerEta?, prep: PrepEstimate): ArrivalEstimate {
            // A present server ETA returns here, so the prep estimate is ignored whenever
            // serverEta is non-null.
            serverEta?.let {
                // atLeast is the inverse of prepKnown; for example, 20 to 30 minutes with
                // prepKnown false is shown as a lower bound.
                return Arrival(it.fromMinutes, it.toMinutes, !it.prepKnown)
            }
            // Without a server ETA only prep timing is shown. Exact and AtLeast keep the same
            // minutes and differ only in the flag.
            return when (prep) {
                is PrepEstimate.Unknown -> Unknown
                is PrepEstimate.Exact -> PrepOnly(prep.minutes, atLeast = false)
                is PrepEstimate.AtLeast -> PrepOnly(prep.minutes, atLeast = true)
            }
        }
    }
}
