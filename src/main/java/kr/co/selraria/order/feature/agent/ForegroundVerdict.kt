package kr.co.selraria.order.feature.agent

/** 전면 앱 관측 분류 ([ForegroundPolicy.verdictFor]). */
enum class ForegroundVerdict {
    /** 이 앱(또는 알 수 없음). */
    OURS,
    /** 결제 단말·설치 화면 — 복귀 금지. */
    BUSY,
    /** 시스템 UI — 잠깐 유예. */
    TRANSIENT,
    /** 권한 요청 화면 — 길게 유예. */
    PERMISSION,
    /** 다른 앱. */
    AWAY,
}
