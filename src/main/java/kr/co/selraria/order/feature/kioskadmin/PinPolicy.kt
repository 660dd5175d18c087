package kr.co.selraria.order.feature.kioskadmin

/*
 * PIN 판정 — **순수 함수**. 네트워크/저장소를 모르게 끊어 둔다.
 */

/**
 * 오프라인 PIN 판정.
 *
 * @param storedMatches 캐시 대조 결과([PinCache.verify]). null 이면 캐시가 없다.
 * @param factoryMatches 공장 초기값 대조 결과. [storedMatches] 판정이 없을 때만 쓴다.
 * @return 통과면 true, 거부면 false, **판단할 수 없으면 null**.
 */
fun offlineJudgement(storedMatches: Boolean?, factoryMatches: Boolean): Boolean? =
    storedMatches ?: if (factoryMatches) true else null

/**
 * PIN 최종 판정.
 *
 * @param server 서버가 돌려준 판정. 서버가 응답했으면 **항상 서버가 이긴다**.
 * @param cached 로컬 캐시 대조 결과. null 이면 비교할 게 없다. [server] 가 없을 때만 쓰인다.
 */
fun decidePin(
    server: ServerVerdict?,
    cached: Boolean?,
    offlineLocked: Boolean,
): PinOutcome {
    // A server reply decides alone, even when offlineLocked is true.
    if (server != null) {
        return when {
            server.success -> PinOutcome.Open(remember = true)
            // success is checked first, so a success with lockedUntil set still opens.
            server.lockedUntil != null -> PinOutcome.Fail(PinFailure.Locked(server.lockedUntil))
            else -> PinOutcome.Fail(PinFailure.Wrong)
        }
    }
    // 여기부터 네트워크를 닿지 못한 상태 — 가진 캐시로만 판정한다.
    if (offlineLocked) return PinOutcome.Fail(PinFailure.OfflineLocked)
    // The lock check above runs first, so a locked kiosk is refused even with a matching PIN.
    return when (cached) {
        // 오프라인 캐시 판정으로 열림 — remember=false.
        true -> PinOutcome.Open(remember = false)
        false -> PinOutcome.Fail(PinFailure.Wrong)
        // 판단할 수 없음. [PinFailure.Wrong] 과 구분한다.
        null -> PinOutcome.Fail(PinFailure.OfflineNoCache)
    }
}
