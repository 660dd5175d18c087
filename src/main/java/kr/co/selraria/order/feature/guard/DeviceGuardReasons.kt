package kr.co.selraria.order.feature.guard

/** DeviceAlarm.trigger에 넘기는 reason 키. */
object DeviceGuardReasons {
    /**
     * Values match DeviceGuard's REASON_ constants; there is no reader key.
     */
    const val BATTERY_50 = "battery50"
    const val BATTERY_20 = "battery20"
    const val CHARGE = "charge" // 충전 중지
    const val SCREEN = "screen" // 화면 OFF
}
