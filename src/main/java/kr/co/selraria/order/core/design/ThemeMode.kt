package kr.co.selraria.order.core.design

/** 화면 모드. Auto는 시간대(ThemeSchedule)로 결정. */
enum class ThemeMode {
    /**
     * Only Auto depends on the hour; Light and Dark ignore it.
     */
    Auto,
    Light,
    Dark,
}
