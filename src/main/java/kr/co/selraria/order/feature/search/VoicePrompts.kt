package kr.co.selraria.order.feature.search

import android.os.SystemClock

/**
 * 언어별 음성 안내 텍스트 — 정식(LONG, 리소스 `voice_prompt_<lang>`) / 단축(SHORT, `voice_prompt_short_<lang>`).
 * 두 맵은 같은 언어 키(ko/en/ja/zh)를 가진다 — 한쪽에만 키를 추가하지 말 것.
 *
 * 매전사의 정식/단축 결정은 재사용 판정기 [picker] 가 맡고, 손님이 바뀌면 호출부가 [resetForNewGuest] 를 부른다.
 * 결정 시각은 단조 시계 SystemClock.elapsedRealtime()를 따라 벽시계 조작에 안 흔들린다.
 */
object VoicePrompts {
    // 실제 판정기 — 재사용·단조 시계, 프로세스 수명 단위.
    val picker = VoicePromptPicker(now = { SystemClock.elapsedRealtime() })

    /** 새 손님 — 다음 안내를 정식으로 되돌린다(호출부가 손님 변경 시 호출). */
    fun resetForNewGuest() {
        // The picker is one shared instance, so this makes the next press anywhere in the process
        // Long, not just in the caller's screen.
        picker.reset()
    }

    /** 정식 안내 텍스트. */
    val LONG_TEXT: Map<String, String> = mapOf(
        "ko" to "안녕하세요 고객님, 다모아입니다. 무엇을 도와드릴까요? 삐 소리 후 말씀해 주세요.",
        "en" to "Hello, this is DAMOA. How may I help you? Please speak after the beep.",
        "ja" to "お客様、こんにちは。ダモアです。何をお手伝いしましょうか？ピーという音のあとにお話しください。",
        "zh" to "您好，这里是DAMOA。请问有什么可以帮您？请在“哔”声后说话。",
    )

    /** 단축 안내 텍스트 — 연속 전사 시 짧게 안내(삐→말한다). */
    val SHORT_TEXT: Map<String, String> = mapOf(
        "ko" to "삐 소리 후 말씀해 주세요.",
        "en" to "Please speak after the beep.",
        "ja" to "ピーという音のあとにお話しください。",
        "zh" to "请在“哔”声后说话。",
    )

    /** 해당 언어 안내의 raw 리소스명. 단축이면 `voice_prompt_short_<key>`. */
    fun resName(key: String, kind: VoicePromptKind): String =
        if (kind == VoicePromptKind.Short) "voice_prompt_short_$key" else "voice_prompt_$key"

    /**
     * 정식/단축 안내 raw 리소스 id를 결정 — 호출부의 정식/단축 분기를 없앤다. 단축이어도 해당 언어 `_short` 오디오가 없으면
     * 정식 `voice_prompt_<key>`로 폴백한다. lookup은 이름→리소스 id(Android에선 getIdentifier, 없음=0)이고,
     * 정식도 없으면 null. key가 null(언어 미결정)이면 null.
     */
    fun resolveRes(key: String?, kind: VoicePromptKind, lookup: (String) -> Int): Int? {
        // A null key skips the lookup entirely.
        if (key == null) return null
        // A lookup result of 0 means no such resource, so a missing short clip falls through to
        // the long one instead of returning null.
        if (kind == VoicePromptKind.Short) lookup(resName(key, VoicePromptKind.Short)).takeIf { it != 0 }?.let { return it }
        return lookup(resName(key, VoicePromptKind.Long)).takeIf { it != 0 }
    }
}
