package kr.co.selraria.order.feature.search

/**
 * 음성 엔진 선택/폴백 순수 규칙 — Android API 의존 없이 단위 테스트 가능.
 *
 * 설정값을 그대로 신뢰하지 않고, 기기에 실제 설치된 엔진 목록을 기준으로
 * 엔진 시도 순서를 만든다. 엔진 문자열은 "패키지/클래스" 형태로 들어온다.
 */
object VoiceEngineRule {
    private const val ERROR_SERVER = 4
    private const val ERROR_CLIENT = 5
    private const val ERROR_RECOGNIZER_BUSY = 8
    private const val ERROR_SERVER_DISCONNECTED = 11
    private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
    private const val ERROR_LANGUAGE_UNAVAILABLE = 13

    /** 구글 앱 패키지. 우선순위 0. */
    const val GOOGLE_APP: String = "com.google.android.googlequicksearchbox"

    /** Google TTS 패키지. 우선순위 1. */
    const val GOOGLE_TTS: String = "com.google.android.tts"

    /** 엔진 시도 최대 횟수(설정값 → 폴백 1개). */
    const val MAX_ATTEMPTS: Int = 2

    /** 다른 엔진으로 재시도할 오류 코드. */
    private val ENGINE_ERRORS: Set<Int> = setOf(
        ERROR_SERVER,
        ERROR_CLIENT,
        ERROR_RECOGNIZER_BUSY,
        ERROR_SERVER_DISCONNECTED,
        ERROR_LANGUAGE_NOT_SUPPORTED,
        ERROR_LANGUAGE_UNAVAILABLE,
        -2,
        -3,
    )

    /** flat 문자열에서 패키지 부분만 꺼낸다. '/'가 없으면 문자열 전체가 패키지처럼 취급된다. */
    fun packageOf(flat: String): String = flat.substringBefore('/').trim()

    /** 요청 언어 [wanted]를 [supported] 태그 목록에서 실제 지원되는 태그로 매칭한다 — 별칭(예: zh-CN ↔ cmn-Hans-CN) 포함.
     *  supported가 비었거나 매칭이 없으면 [wanted] 그대로 돌려준다. */
    fun pickLanguageTag(wanted: String, supported: Collection<String>): String {
        if (supported.isEmpty()) return wanted
        pickLanguageTagFind(supported, wanted)?.let { return it }
        // Aliases are looked up by lowercase key, so "ZH-CN" uses the zh-cn list, and the first
        // alias present in supported wins.
        for (alias in LANGUAGE_ALIASES[wanted.lowercase()].orEmpty()) {
            pickLanguageTagFind(supported, alias)?.let { return it }
        }
        return wanted
    }

    /** 대소문자 무시로 일치하는 첫 태그, 없으면 null. */
    private fun pickLanguageTagFind(
        supported: Collection<String>,
        candidate: String,
    ): String? {
        for (tag in supported) {
            // The tag is returned as spelled in supported, not as requested.
            if (tag.equals(candidate, ignoreCase = true)) return tag
        }
        return null
    }

    /** 요청 언어(소문자) → 차례로 찾아볼 대체 태그 목록. */
    private val LANGUAGE_ALIASES: Map<String, List<String>> = mapOf(
        // 간체 중국어
        "zh-cn" to listOf("cmn-Hans-CN", "zh-Hans-CN", "zh-Hans", "zh", "cmn-Hans-HK"),
        // 번체 중국어
        "zh-tw" to listOf("cmn-Hant-TW", "zh-Hant-TW", "zh-Hant", "zh-TW"),
        // 한국어
        "ko-kr" to listOf("ko"),
        // 영어
        "en-us" to listOf("en-GB", "en"),
        // 일본어
        "ja-jp" to listOf("ja"),
    )

    /** 지원 태그 중 중국어 계열(zh, cmn, yue로 시작)만 원래 순서대로 돌려준다. */
    fun chineseTags(supported: Collection<String>): List<String> =
        supported.filter { tag ->
            val lower = tag.lowercase()
            lower.startsWith("zh") || lower.startsWith("cmn") || lower.startsWith("yue")
        }

    /** 엔진 우선 순위: 구글 앱 → Google TTS → 다른 엔진. 같은 순위는 문자열 오름차순. */
    fun rank(installed: List<String>): List<String> {
        // Entries are trimmed before distinct, so " a/B" and "a/B" count once.
        return installed.map { it.trim() }
            .filter { it.isNotEmpty() && '/' in it }
            .distinct()
            .sortedWith(compareBy({ priority(packageOf(it)) }, { it }))
    }

    private fun priority(pkg: String): Int = when (pkg) {
        GOOGLE_APP -> 0
        GOOGLE_TTS -> 1
        else -> 2
    }

    /** 현재 설정된 엔진이 설치된 엔진 중 하나와 같은 패키지인가. 클래스는 비교하지 않고 패키지 단위로만 비교한다. */
    fun settingUsable(installed: List<String>, setting: String?): Boolean {
        val trimmed = setting?.trim().orEmpty()
        // A bare package with no class part is rejected even if that package is installed.
        if (trimmed.isEmpty() || '/' !in trimmed) return false
        val setPkg = packageOf(trimmed)
        return installed.any { packageOf(it) == setPkg }
    }

    /** 엔진 시도 순서, 최대 [MAX_ATTEMPTS]개. null은 시스템 기본(설정된) 엔진을 뜻한다. */
    fun attempts(installed: List<String>, setting: String?): List<String?> {
        val ranked = rank(installed)
        // With no installed engines there is no attempt at all, even when a setting exists.
        if (ranked.isEmpty()) return emptyList()
        val out = mutableListOf<String?>()
        if (settingUsable(ranked, setting)) {
            // 설정된 엔진을 먼저, 다른 패키지의 최상위 엔진을 폴백으로.
            out += null
            // The !! cannot fail, because settingUsable returned true only for a non-blank setting
            // that contains '/'.
            val setPkg = packageOf(setting!!)
            // The fallback must come from a different package than the configured engine, so a
            // retry never goes back to it. For example, a setting on GOOGLE_TTS with both Google
            // packages installed gives [null, the GOOGLE_APP engine].
            val fallback = ranked.firstOrNull { packageOf(it) != setPkg }
            if (fallback != null) out += fallback
        } else {
            // 설정값을 쓸 수 없으면 순위대로 시도한다.
            out += ranked
        }
        // The else branch adds every ranked engine, and only the first MAX_ATTEMPTS of them are
        // tried.
        return out.take(MAX_ATTEMPTS)
    }

    /** 이번 시도 실패를 다음 엔진으로 재시도해야 하는가?
     *  엔진 오류이고, 준비 신호를 받은 적이 없고, 남은 시도가 있을 때만. */
    fun shouldRetry(code: Int, readySeen: Boolean, attemptIndex: Int, attemptCount: Int): Boolean =
        code in ENGINE_ERRORS && !readySeen && attemptIndex + 1 < attemptCount

    /** 설치된 엔진, 설정값과 사용 가능 여부, 사용한 엔진, 마지막 오류코드를 담은 진단 문자열. */
    fun diagnostic(installed: List<String>, setting: String?, used: String?, lastError: Int?): String {
        val enginePakets = rank(installed)
        val engines = if (enginePakets.isEmpty()) listOf("(없음)") else enginePakets
        return buildString {
            append("엔진 목록(").append(rank(installed).size).append("):\n")
            engines.forEach { append(" · ").append(it).append('\n') }
            append("설정값: ").append(setting?.takeIf { !it.isBlank() } ?: "(비어 있음)")
            append(if (settingUsable(installed, setting)) " [사용 가능]" else " [사용 불가]")
            append("\n사용한 엔진: ")
            append(used ?: "(아직 없음)")
            append("\n마지막 오류코드: ")
            append(lastError?.toString() ?: "(없음)")
        }
    }
}
