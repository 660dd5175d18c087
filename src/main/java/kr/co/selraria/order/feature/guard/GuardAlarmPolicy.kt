package kr.co.selraria.order.feature.guard

/**
 * 도난방지 알람 결정 로직. Android 비의존(순수 Kotlin).
 * 충전분리/화면켜짐 쿨타임·재무장·20/50% 중복방지·조용한시간 판정을 한곳에서 한다.
 * 영속 저장소는 [Store] 포트로 추상화.
 */
class GuardAlarmPolicy(
    private val store: Store,
    /** 현재 시각(지금 켜짐 판정·기록). 기본 = 실제 시계. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** 조용한 시간 판정. epochMsAtCheck 기준. 기본 = 서울 22~08시. */
    private val isQuiet: (Long, String) -> Boolean = { t, _ -> QuietHours.isQuiet(t) },
) {
    interface Store {
        fun getLong(key: String, default: Long): Long
        fun putLong(key: String, value: Long)
        fun getBoolean(key: String, default: Boolean): Boolean
        fun putBoolean(key: String, value: Boolean)
    }

    enum class Decision { SOUND, SKIP_STILL_PLUGGED, SKIP_COOLDOWN, SKIP_QUIET }

    /** 충전 연결 시각을 기록한다. */
    fun onPowerConnected() {
        synchronized(this) { store.putLong(KEY_CHARGE_CONNECTED_AT, clock()) }
    }

    /**
     * 충전 분리 이벤트. 켜져있던 게 충분히 길면 = 안정적 재무장 신호 → 쿨타임 리셋.
     * 그리고 연결 시각 기록을 지운다.
     */
    fun onPowerDisconnected() {
        synchronized(this) {
            val now = clock()
            val connectedAt = store.getLong(KEY_CHARGE_CONNECTED_AT, 0L)
            // Zero means no connect time was recorded. Only a connection held for 10 min or more
            // clears the charge cooldown.
            if (connectedAt > 0L && now - connectedAt >= CHARGE_REARM_STABLE_MS) {
                // 안정 재삽입 후 재분리 = 실제 도난 신호 → 쿨타임 해금.
                store.putLong(KEY_CHARGE_LAST, 0L)
            }
            // This is cleared so a repeated disconnect without a new connect cannot clear the
            // cooldown again.
            store.putLong(KEY_CHARGE_CONNECTED_AT, 0L)
        }
    }

    /**
     * 충전 분리 알람 결정. [stillPlugged] 면 건너뛰고, 아니면 쿨타임·조용한 시간을 판정한다.
     */
    fun decideCharge(stillPlugged: Boolean): Decision {
        synchronized(this) {
            // The cooldown time is left untouched, so a later real unplug is not blocked.
            if (stillPlugged) return Decision.SKIP_STILL_PLUGGED
            return decideWithCooldown(KEY_CHARGE_LAST, CHARGE_COOLDOWN_MS, "charge")
        }
    }

    /** ACTION_SCREEN_ON 결정. */
    fun decideScreen(): Decision = synchronized(this) {
        decideWithCooldown(KEY_SCREEN_LAST, SCREEN_COOLDOWN_MS, "screen")
    }

    private fun decideWithCooldown(lastKey: String, cooldownMs: Long, reason: String): Decision {
        val now = clock()
        val last = store.getLong(lastKey, 0L)
        // A zero timestamp means the alarm never sounded. If the stored time is later than now,
        // the cooldown is ignored and the time is overwritten. Example: last = now − 5 min with a
        // 30 min charge cooldown gives SKIP_COOLDOWN.
        if (last > 0L && now >= last && now - last < cooldownMs) return Decision.SKIP_COOLDOWN
        // The quiet check comes after the cooldown and records nothing, so the first event after
        // quiet hours can still sound.
        if (isQuiet(now, reason)) return Decision.SKIP_QUIET
        store.putLong(lastKey, now)
        return Decision.SOUND
    }

    /**
     * 배터리 잔량 갱신. 20/50% 한 번 알림 후 중복 방지.
     * 알람 음 재생해야 하는 이유 목록(`battery20`/`battery50`)을 반환 — 호출측이 재생.
     * paused 면 새 알림을 건너뜀. 회복(상승분) 시 플래그 해제 → 재발동 허용.
     */
    fun onBatteryLevel(pct: Int, paused: Boolean): List<String> = synchronized(this) {
        val fired = mutableListOf<String>()
        checkThreshold(pct, BATTERY_20, KEY_BAT20, "battery20", paused, fired)
        checkThreshold(pct, BATTERY_50, KEY_BAT50, "battery50", paused, fired)
        return@synchronized fired
    }

    private fun checkThreshold(
        pct: Int,
        threshold: Int,
        key: String,
        reason: String,
        paused: Boolean,
        out: MutableList<String>,
    ) {
        when {
            pct <= threshold -> {
                // While paused the flag stays unset, so the alert fires once the pause ends and
                // the level is still low.
                if (!store.getBoolean(key, false) && !paused) {
                    store.putBoolean(key, true)
                    // The flag is set even during quiet hours, so a threshold crossed at night is
                    // not announced afterwards.
                    if (!isQuiet(clock(), reason)) out.add(reason)
                }
            }
            // Only a level above the threshold clears the flag. Example: a first reading of 15
            // returns battery20 then battery50.
            store.getBoolean(key, false) -> store.putBoolean(key, false) // 회복 → 재무장
        }
    }

    companion object {
        internal const val KEY_CHARGE_LAST = "alarm_charge_last_ms"
        internal const val KEY_CHARGE_CONNECTED_AT = "alarm_charge_connected_at_ms"
        internal const val KEY_SCREEN_LAST = "alarm_screen_last_ms"
        internal const val KEY_BAT20 = "alarm_battery20_alarmed"
        internal const val KEY_BAT50 = "alarm_battery50_alarmed"

        const val CHARGE_COOLDOWN_MS = 30L * 60 * 1000
        const val SCREEN_COOLDOWN_MS = 10L * 60 * 1000
        /** 분리 후 이 시간 미만 켜져있었으면 = 지나가는 재삽입 → 무시. */
        const val CHARGE_HOLD_MS = 10_000L
        /** 분리 후 이 시간 이상 켜져있었으면 = 안정 재무장 신호 → 쿨타임 해금. */
        const val CHARGE_REARM_STABLE_MS = 10L * 60 * 1000

        const val BATTERY_20 = 20
        const val BATTERY_50 = 50
    }
}
