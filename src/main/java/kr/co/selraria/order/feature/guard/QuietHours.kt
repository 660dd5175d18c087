package kr.co.selraria.order.feature.guard

/**
 * 도난방지 조용한 시간 판정. Android 비의존(순수 Kotlin).
 * 한국(KST, 고정 UTC+9·DST 없음)은 Asia/Seoul ZoneId 없이 epoch 에서 직접 분 단위 산출.
 */
object QuietHours {
    private const val DAY_MS = 86_400_000L
    private const val SEOUL_OFFSET_MS = 32_400_000L

    /** 조용한 시작 시각(서울 시). 이 시각 이후 켜짐. */
    const val START_HOUR = 22
    /** 조용한 끝 시각(서울 시). 이 시각 미만 켜짐. */
    const val END_HOUR = 8

    /** 한국 시각 기준 당일 경과 분(0~1439). 22:00→1320, 08:00→480. */
    fun seoulMinuteOfDay(epochMs: Long): Int {
        // The second modulo keeps times before the epoch in 0..1439. Example: epoch 0 gives 540,
        // which is 09:00.
        return (((epochMs + SEOUL_OFFSET_MS) % DAY_MS + DAY_MS) % DAY_MS / 60_000L).toInt()
    }

    /** 서울 지금이 조용한 시간(22~08시)이면 true. */
    fun isQuiet(epochMs: Long): Boolean {
        val minute = seoulMinuteOfDay(epochMs)
        // The range wraps past midnight, so this needs OR. 22:00 is quiet and 08:00 is not.
        return minute >= START_HOUR * 60 || minute < END_HOUR * 60
    }
}
