package kr.co.selraria.order.feature.hub

/** HubReloadDecision.onTrigger 가 돌려주는 지시(순수 결정, 부수효과는 호출부에서 별도). */
enum class HubReloadAction {
    /** 아무것도 하지 않음. */
    NONE,

    /** 진행 중 루프를 **지금 당장** 재시도. 이미 장대기 구간에 진입해 있을 때만. */
    KICK_NOW,

    /** 루프 시작 (첫 트리거). */
    START_LOOP,
}
