package kr.co.selraria.order.feature.tracking

/**
 * screen_view 정보 산출기 — 직전 화면과 같으면 중복 미계측,
 * 달라진 때만 {screen,(from,prev_ms)} 반환. 시간 소스 주입(테스트 가능). 스레드 안전.
 */
class ScreenTracker(private val now: () -> Long = { System.currentTimeMillis() }) {

    private var current: String? = null
    private var since: Long = 0
    private var screens: Int = 0
    private var startedAt: Long? = null

    /** 라우트 → 화면 ID(예: "product"→"product_detail"). 같은 화면이거나 무효면 null. */
    @Synchronized
    fun onScreen(route: String?): Map<String, String>? {
        val screen = GuestEvents.screenOf(route) ?: return null
        // The comparison uses the normalized ID, so "product/1" then "product/2" counts as one
        // screen and gives no event.
        if (screen == current) return null   // 같은 화면 재계측 금지
        val t = now()
        val d = buildMap<String, String> {
            put("screen", screen)
            current?.let {   // 첫 화면은 체류 없음
                put("from", it)
                // Clamped to 0 so that a clock stepping backwards never yields a negative dwell
                // time.
                put("prev_ms", (t - since).coerceAtLeast(0L).toString())
            }
        }
        current = screen
        since = t
        screens++
        if (startedAt == null) startedAt = t   // 첫 화면 시각을 세션 시작으로
        return d
    }

    /** 세션 시작 시각을 아직 없을 때만 기록. */
    @Synchronized
    fun markStart() {
        if (startedAt == null) startedAt = now()
    }

    /** 집계 중인 화면·세션 시작 시각을 버린다(결제 중) — 다음 [markStart]/[onScreen]이 새로 시작한다. */
    @Synchronized
    fun clear() {
        current = null
        screens = 0
        startedAt = null
        since = now()
    }

    /** session_end: 세션 길이·화면 수 집계 후 리셋(다음 세션 시작 대기). */
    @Synchronized
    fun endSession(lang: String, endedBy: String): Map<String, String> {
        val t = now()
        val d = buildMap<String, String> {
            // dur_ms is left out when neither markStart nor any screen set a start time.
            startedAt?.let { put("dur_ms", (t - it).coerceAtLeast(0L).toString()) }
            put("screens", screens.toString())
            put("lang", lang.take(8))
            put("ended_by", endedBy)
        }
        // Clearing current makes the next screen count as the first one, without from, even if it
        // repeats the last screen.
        current = null
        screens = 0
        startedAt = null
        since = t
        return d
    }
}
