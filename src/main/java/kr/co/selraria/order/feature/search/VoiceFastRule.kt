package kr.co.selraria.order.feature.search

/**
 * 음성 인식 조기 종료 규칙 — Android API 의존 없이 단위 테스트 대상.
 */
object VoiceFastRule {
    /** 발화가 끝났다고 볼 무음 시간(ms). */
    const val COMPLETE_SILENCE_MS = 1000L

    /** 발화가 끝났을 수도 있다고 볼 무음 시간(ms). */
    const val POSSIBLY_COMPLETE_SILENCE_MS = 800L

    /** 인식 결과가 안정됐다고 볼 시간(ms). */
    const val STABLE_MS = 1000L

    /** 듣는 중이고 마이크가 열려 있고 앱이 멈추지 않았으며, 부분 인식이 비어 있지 않고 미리보기 일치가 1건 이상이면 일찍 멈춘다. */
    fun shouldStopEarly(
        listening: Boolean,
        micOpen: Boolean,
        partial: String,
        previewHits: Int,
        appStopped: Boolean,
    ): Boolean =
        listening && micOpen && !appStopped && partial.isNotBlank() && previewHits >= 1

}
