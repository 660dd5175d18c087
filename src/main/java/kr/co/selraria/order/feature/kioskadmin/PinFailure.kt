package kr.co.selraria.order.feature.kioskadmin

sealed interface PinFailure {
    data object Wrong : PinFailure
    /** 사이트 PIN 이 설정되지 않음. [Wrong] 과 구분한다. */
    data object SitePinNotConfigured : PinFailure
    /**
     * until carries the server's lockedUntil string unparsed.
     */
    data class Locked(val until: String) : PinFailure
    /** 서버 응답도 캐시도 없어 판정할 수 없음. [Wrong] 과 구분한다. */
    data object OfflineNoCache : PinFailure
    /** 오프라인 자체 시도 5회 소진. */
    data object OfflineLocked : PinFailure
}
