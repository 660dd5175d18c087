package kr.co.selraria.order.feature.agent

/**
 * 자동 업데이트 시도 상태. 타겟 버전마다 리셋된다.
 *  - targetVersion: 이 상태가 추적하는 타겟 버전 (새 버전이 나오면 달라짐 → 리셋)
 *  - attempts: 이번 타겟에 대한 시도 누적
 *  - lastAttemptAt: 직전 시도 시각 (epoch ms) — 최소 간격 계산
 *  - lastError: 직전 실패 원인 요약
 *  - dayKey/dayAttempts: 날짜 단위 시도 카운트 (무한루프 안전장치)
 */
data class UpdateAttemptState(
    val targetVersion: String? = null,
    val attempts: Int = 0,
    val lastAttemptAt: Long = 0L,
    val lastError: String? = null,
    val dayKey: Int = 0,
    val dayAttempts: Int = 0,
)
