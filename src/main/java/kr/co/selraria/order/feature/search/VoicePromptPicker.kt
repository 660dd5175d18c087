package kr.co.selraria.order.feature.search

/**
 * 단축 안내 재생 판정 — (현재 시각, 직전 안내 시각)만 저장해
 * 매전사마다 "지금 정식/단축?" 판정한다. 손님이 연속 전사하는 동안 첫 안내만 정식이고 window 안엔 단축.
 */
class VoicePromptPicker(private val now: () -> Long, private val windowMs: Long = WINDOW_MS) {
    private var lastPressAt: Long? = null

    /** 마이크를 눌러 안내를 재생하려 할 때 호출 — 직전 안내 시각으로 정식/단축 판정, 이번 시각을 기록. */
    @Synchronized
    fun onPress(): VoicePromptKind {
        val t = now()
        val last = lastPressAt
        // The time is recorded on every press, including Short ones, so presses 60_000 ms apart
        // stay Short indefinitely with the 90_000 default.
        lastPressAt = t
        // 직전 안내 후 window 안(시계가 뒤로 간 경우 제외)이면 단축.
        return if (last != null && (t - last) in 0 until windowMs) VoicePromptKind.Short
        else VoicePromptKind.Long
    }

    /** 새 손님 — 다음 안내를 정식으로. */
    @Synchronized
    fun reset() {
        lastPressAt = null
    }

    companion object {
        // 새 손님 window — 직전 안내 후 이 시간 안에 연달아 전사하면 단축 안내.
        const val WINDOW_MS = 90_000L
    }
}
