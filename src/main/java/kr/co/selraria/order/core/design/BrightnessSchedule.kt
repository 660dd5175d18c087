package kr.co.selraria.order.core.design

/**
 * 태블릿 밝기 자동 스케줄의 순수 계산 로직.
 *
 * - 08~20 주간: 100%
 * - 20~22 저녁: 50%
 * - 22~08 야간: 10%
 * - idle 이 아니면 시간대와 관계없이 100%
 */
object BrightnessSchedule {

    /**
     * The bands rely on DAY_START_HOUR < EVENING_START_HOUR < NIGHT_START_HOUR.
     */
    const val DAY_START_HOUR = 8
    const val EVENING_START_HOUR = 20
    const val NIGHT_START_HOUR = 22
    const val FULL_PERCENT = 100
    const val EVENING_PERCENT = 50
    const val NIGHT_PERCENT = 10

    /**
     * 시간대별 idle 밝기(%)를 반환한다.
     * - 08~20 시간대: 100%
     * - 20~22 시간대: 50%
     * - 22~08 시간대: 10%
     */
    fun idlePercentFor(hour: Int): Int = when {
        // Night wraps past midnight, so it needs the OR and must be checked first. For example,
        // hour 3 gives 10% and hour 23 gives 10%.
        hour >= NIGHT_START_HOUR || hour < DAY_START_HOUR -> NIGHT_PERCENT
        // Only hours 20 and 21 reach here.
        hour >= EVENING_START_HOUR -> EVENING_PERCENT
        else -> FULL_PERCENT
    }

    /**
     * 목표 밝기(%)를 계산한다.
     * [isIdle] 가 true 이면 시간대별 밝기를, 아니면 100% 를 돌려준다.
     */
    fun percentFor(hour: Int, isIdle: Boolean): Int = if (isIdle) idlePercentFor(hour) else FULL_PERCENT

    /**
     * 시간대 밝기 단계가 바뀌었는지 판정한다.
     * 같은 밴드 안에서는 false, 08/20/22시 경계를 넘거나 이전 적용 시각이 없으면 true 가 된다.
     */
    fun bandChanged(hour: Int, lastAppliedHour: Int?): Boolean =
        lastAppliedHour == null || idlePercentFor(hour) != idlePercentFor(lastAppliedHour)
}
