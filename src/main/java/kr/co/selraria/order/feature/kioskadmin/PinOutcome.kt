package kr.co.selraria.order.feature.kioskadmin

/**
 * decidePin returns only Open or Fail.
 */
sealed interface PinOutcome {
    /**
     * @param remember 서버 판정으로 열렸으면 true, 오프라인 캐시 판정으로 열렸으면 false.
     */
    data class Open(val remember: Boolean) : PinOutcome
    data class Fail(val reason: PinFailure) : PinOutcome
}
