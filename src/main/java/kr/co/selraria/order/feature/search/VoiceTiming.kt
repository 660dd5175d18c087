package kr.co.selraria.order.feature.search

// 음성(GMS) 모드의 단계별 도착 시각 기록기 — 계측 전용(동작 0 변경), 목표는 **어긋난 단계 하나를 짚는 것**.
//  - 이 클래스는 단계 라벨과 도착 시각만 쥔다. 주입 시계라 JVM 단위테스트 가능.
//  - 모든 시각은 같은 주입 시계의 단조 시각 → 차이(=지연)는 시계 절대값과 무관하게 정확하다.
//  - 기준 = 삐 소리 "끝".
class VoiceTiming(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // 단계 라벨 — BEEP_END(삐 소리가 끝난 시각)가 기준이고, 나머지 단계는 전부 이 시각 기준 경과로 표시된다.
    enum class Step(val label: String) {
        BEEP_END("삐끝"),
        READY("마이크열림"),
        SPEECH_BEGIN("말시작"),
        FIRST_PARTIAL("첫부분결과"),
        PREVIEW_LIST("미리목록"),
        APP_STOP("앱이끊음"),
        SPEECH_END("말끝"),
        RESULTS("최종결과"),
        FINAL_LIST("최종목록"),
    }

    private val at = LinkedHashMap<Step, Long>()

    // 앞선 사이클 기록을 비우고 지금을 측정 기준(BEEP_END)으로 삼는다.
    fun begin() {
        at.clear()
        at[Step.BEEP_END] = clock()
    }

    // begin 이전이거나 이번 사이클에 이미 찍힌 단계면 무시 — 한 번 찍힌 단계는 이번 사이클 안엔 다시 안 바뀐다.
    fun mark(step: Step) {
        // An empty map means begin() has not run, so marks before it are dropped and no step is
        // ever stored without BEEP_END as its base.
        if (at.isEmpty()) return
        if (step in at) return
        at[step] = clock()
    }

    fun has(step: Step): Boolean = step in at

    // 삐끝 기준 경과(ms) — 삐끝이나 그 단계가 안 찍혔으면 null.
    fun elapsed(step: Step): Long? {
        val start = at[Step.BEEP_END] ?: return null
        val t = at[step] ?: return null
        return t - start
    }

    // 두 단계 사이 걸린 시간(ms) — 한쪽 Step이라도 안 찍혔으면 null.
    fun between(from: Step, to: Step): Long? {
        val a = at[from] ?: return null
        val b = at[to] ?: return null
        return b - a
    }

    // 진단용 한 줄 — 이번 발화의 삐끝 기준 단계별 경과(삐끝=0, 도착 순). "어느 단계가 쥐었나"를 한눈에.
    // + 주요 두 단계 간격(ms): 찍힌 쌍만 " | " 뒤에 붙는다.
    fun summary(): String {
        if (at.isEmpty()) return "단계 시각: 아직 없음"
        val head = Step.values()
            .filter { it != Step.BEEP_END && it in at }
            .sortedBy { at[it] }
            .joinToString(" · ") { "${it.label} +${elapsed(it)}" }
        // A pair appears only when both steps are marked. The value is negative if the second step
        // arrived before the first.
        val gaps = listOf(
            Step.SPEECH_END to Step.RESULTS,
            Step.APP_STOP to Step.RESULTS,
            Step.RESULTS to Step.FINAL_LIST,
            Step.FIRST_PARTIAL to Step.PREVIEW_LIST,
        ).mapNotNull { (from, to) -> between(from, to)?.let { "${from.label}→${to.label} $it" } }
        val tail = if (gaps.isEmpty()) "" else " | " + gaps.joinToString(" · ")
        return "단계(ms, 삐끝=0): ${head.ifEmpty { "-" }}$tail"
    }
}
