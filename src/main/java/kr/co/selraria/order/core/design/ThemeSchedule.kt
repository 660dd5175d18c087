package kr.co.selraria.order.core.design

/**
 * Auto 모드의 시간대 → 다크 여부 결정(순수 함수).
 * 8:00~20:00은 밝은 화면, 그 외(20:00~다음날 08:00)는 다크.
 */
object ThemeSchedule {
    const val DAY_START_HOUR = 8
    const val DAY_END_HOUR = 20

    /**
     * The start is inclusive and the end is exclusive: hour 8 is day, hour 20 is dark.
     */
    fun isDaytime(hour: Int): Boolean = hour in DAY_START_HOUR until DAY_END_HOUR

    /**
     * Returns true when the dark theme applies.
     */
    fun resolve(mode: ThemeMode, hour: Int): Boolean = when (mode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.Auto -> !isDaytime(hour)
    }
}
