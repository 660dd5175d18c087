package kr.co.selraria.order.core.design.component

/**
 * 라이브 점 펄스 애니메이션의 수치 상수.
 */
object LiveDotPulse {
    /** 펄스 링 한 주기(ms). */
    const val PERIOD_MS = 1_600
    /** 링 스케일 팽창 배율. */
    const val RING_GROWTH = 1.6f
    /** 링 최대 알파. */
    const val RING_MAX_ALPHA = 0.35f
    /** 점 최저 알파. */
    const val MIN_ALPHA = 0.25f
}
