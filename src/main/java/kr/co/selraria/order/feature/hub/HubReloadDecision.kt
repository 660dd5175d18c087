package kr.co.selraria.order.feature.hub

import kr.co.selraria.order.core.network.HubTile

/** 재로딩 결정용 순수 함수. 부수효과(실제 reload/cancel/launch)는 호출부. */
object HubReloadDecision {

    /**
     * 루프 재트리거 결정.
     *  - 이미 live 면 NONE.
     *  - 루프가 돌고 있지 않으면 START_LOOP.
     *  - 진행 중 루프가 장대기 구간이면 KICK_NOW, 아니면 NONE.
     */
    fun onTrigger(liveLoaded: Boolean, loopActive: Boolean, loopAttempt: Int): HubReloadAction = when {
        // Checks run in order: a live load wins over any loop state.
        liveLoaded -> HubReloadAction.NONE
        !loopActive -> HubReloadAction.START_LOOP
        // An active loop that is not in a long wait gets NONE, so a trigger never doubles an
        // ongoing retry.
        HubRetrySchedule.isLongWait(loopAttempt) -> HubReloadAction.KICK_NOW
        else -> HubReloadAction.NONE
    }

    /**
     * live 소스 실패 처리: 현재 타일이 있으면 유지(null), 현재가 비었고 캐시가 있으면 캐시로 대체,
     * 캐시도 비었으면 null.
     */
    fun tilesOnFailure(current: List<HubTile>, cached: List<HubTile>): List<HubTile>? =
        if (current.isNotEmpty() || cached.isEmpty()) null else cached
}
