package kr.co.selraria.order.feature.idlead

/**
 * 영상 재생 오류 대응. 오류 시 로컬 파일 폐기 + 다음 광고로 자동 진행한다.
 *
 * 순수 데이터 결정만 담당.
 */
object AdErrorPolicy {
    /** 다음 광고로 진행하기 전 대기. */
    const val ADVANCE_DELAY_MS: Long = 1_000L

    data class Action(
        val advanceDelayMillis: Long,
        val discardLocalFile: Boolean,
    )

    /**
     * Takes no input, so every playback error gets the same action: wait one second, then discard
     * the file.
     */
    fun onPlaybackError(): Action = Action(
        advanceDelayMillis = ADVANCE_DELAY_MS,
        discardLocalFile = true,
    )
}
