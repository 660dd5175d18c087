package kr.co.selraria.order.feature.search

/**
 * 음성 입력 경로의 비프·음량 결정 규칙.
 */
object VoiceBeepRule {

    /** 오디오 스트림 번호(AudioManager 값과 동일). */
    const val STREAM_VOICE_CALL = 0
    const val STREAM_SYSTEM = 1
    const val STREAM_RING = 2
    const val STREAM_MUSIC = 3
    const val STREAM_ALARM = 4
    const val STREAM_NOTIFICATION = 5
    /**
     * Own beeps use the same stream number as notifications.
     */
    const val BEEP_STREAM = 5

    /**
     * 우리 자체 비프를 재생할 것인가. Google 경로에서 그쪽 비프가 들리면 생략해 비프가 겹치지 않게 한다.
     */
    fun playOwnBeep(enginePkg: String?, googleBeepAudible: Boolean): Boolean =
        !isGoogle(enginePkg) || !googleBeepAudible

    /** 진단 음량 로그에 찍는 스트림과 라벨. */
    val DIAG_STREAMS: List<Pair<Int, String>> = listOf(
        STREAM_MUSIC to "\ubbf8\ub514\uc5b4",
        STREAM_SYSTEM to "\uc2dc\uc2a4\ud15c",
        STREAM_NOTIFICATION to "\uc54c\ub9bc",
        STREAM_RING to "\ubca8",
        STREAM_ALARM to "\uc54c\ub78c",
        STREAM_VOICE_CALL to "\ud1b5\ud654",
    )

    /** 음량 조정을 하지 않는 스트림. */
    val PROTECTED_STREAMS: Set<Int> = setOf(STREAM_MUSIC, STREAM_ALARM)

    /**
     * 미디어 음량 비율을 대상 스트림 음량으로 올림 환산한 값. 현재 음량보다 클 때만 돌려주고 아니면 null.
     */
    fun boostTarget(current: Int, max: Int, mediaCurrent: Int, mediaMax: Int): Int? {
        // A non-positive maximum leaves nothing to scale against, and a muted stream is never
        // boosted.
        if (max <= 0 || mediaMax <= 0 || current <= 0) return null
        // Long keeps the product from overflowing Int; the media level is clamped into range
        // first.
        val scaled = mediaCurrent.coerceIn(0, mediaMax).toLong() * max
        // Ceiling division: media 7/15 on a max-7 stream gives 49/15, rounded up to 4. The result
        // is never below 1.
        val target = ((scaled + mediaMax - 1L) / mediaMax).toInt().coerceIn(1, max)
        // Only a raise is returned, so the volume is never lowered here.
        return if (target > current) target else null
    }

    /** 비프 음량 조정을 허용할 스트림인가. [PROTECTED_STREAMS]이면 false. */
    fun mayAdjust(stream: Int): Boolean = stream !in PROTECTED_STREAMS

    /** [DIAG_STREAMS]의 현재/최대 음량을 한 줄로 만든다. 읽지 못한 스트림은 "?". */
    fun volumeLine(read: (stream: Int) -> Pair<Int, Int>?): String =
        "\uc74c\ub7c9(\ud604\uc7ac/\ucd5c\ub300): " + DIAG_STREAMS.joinToString(" \u00b7 ") { (stream, label) ->
            val v = read(stream)
            "$label ${v?.let { (c, m) -> "$c/$m" } ?: "?"}"
        }

    /** 올려 둔 음량이 그대로일 때만 원래대로 되돌린다. */
    fun shouldRestore(raisedTo: Int, nowVolume: Int): Boolean =
        nowVolume == raisedTo

    /**
     * 엔진 패키지 선택 — 플랜의 1순위를 쓰고, 플랜이 비었으면 '/'를 포함한 설정값을 쓴다.
     * 패키지 이름이 비어 있으면 null.
     */
    fun firstEnginePackage(plan: List<String>, setting: String?): String? =
        (plan.firstOrNull() ?: setting?.trim()?.takeIf { it.contains('/') })
            ?.let { VoiceEngineRule.packageOf(it) }
            ?.takeIf { it.isNotEmpty() }

    /** Google 음성입력 경로인가 — [playOwnBeep] 판정 입력. */
    fun isGoogle(enginePkg: String?): Boolean =
        enginePkg == "com.google.android.googlequicksearchbox"
}
