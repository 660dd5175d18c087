package kr.co.selraria.order.feature.tracking

/**
 * 게스트 신호 순수 함수 모음 — 검색어 판정·마스킹, 화면 ID 정규화, 이벤트 detail 구성.
 */
object GuestEvents {

    /** 검색어 결과 — 사전 매칭 시 정규화 원문, 아니면 마스킹본(matched=false). */
    data class SearchText(val q: String, val matched: Boolean)

    const val MAX_VALUE_LEN = 40   // route/category/menu/ad 류 짧은 값 캡
    const val MAX_QUERY_LEN = 50
    const val MAX_REASON_LEN = 80
    const val EMAIL_MASK = "[이메일]"
    const val DIGIT_MASK = "#"
    const val OTHER = "기타"

    // 이메일 패턴(공백 무포함) — 일반 형태의 주소를 가린다.
    private val EMAIL = Regex("[\\p{L}\\p{N}._%+\\-]+@[\\p{L}\\p{N}\\-]+(\\.[\\p{L}\\p{N}\\-]+)+")
    private val SPACES = Regex("\\s+")

    /** 연속된 숫자를 '#' 하나로 접는다(유니코드 숫자 포함). */
    private fun maskDigits(s: String): String = buildString {
        // Example: "12a34" becomes "#a#", so a run of digits of any length shows up as one mark.
        var inDigit = false
        for (c in s) {
            if (c.isDigit()) {
                if (!inDigit) append(DIGIT_MASK)
                inDigit = true
            } else {
                append(c)
                inDigit = false
            }
        }
    }

    /**
     * 검색어 → 원문(사전 매칭) 또는 마스킹본(비매칭). 빈 입력은 null.
     * 매칭은 trim + 공백 축약 후 대소문자 무시 비교.
     */
    fun searchText(query: String, vocabulary: Collection<String>): SearchText? {
        val t = query.trim().replace(SPACES, " ")
        if (t.isEmpty()) return null
        // Both sides get the same trim and space collapsing, so "  Ice   Latte " matches the entry
        // "ice latte".
        val matchedOriginal = vocabulary.firstOrNull { it.trim().replace(SPACES, " ").equals(t, ignoreCase = true) }
        if (matchedOriginal != null) {
            // The vocabulary entry's spelling is sent, not the user's casing.
            return SearchText(matchedOriginal.trim().replace(SPACES, " ").take(MAX_QUERY_LEN), true)
        }
        val masked = maskDigits(t.replace(EMAIL, EMAIL_MASK))
            .trim()
            .take(MAX_QUERY_LEN)
            .trim()   // take가 끝에 남긴 공백 제거
        return if (masked.isEmpty()) null else SearchText(masked, false)
    }

    /** 라우트 문자열 → 화면 ID(대소문자 보존, 경로·쿼리·파라미터 제거, "product"→"product_detail"). */
    fun screenOf(route: String?): String? {
        if (route.isNullOrBlank()) return null
        // Example: "product/{id}?x=1" gives "product" and "cart?tab=2" gives "cart". Case is kept.
        val base = route.substringBefore('/').substringBefore('?').substringBefore('{').trim()
        if (base.isEmpty()) return null
        // The fixed "product_detail" skips the length cap, which applies only to other screen IDs.
        return if (base == "product") "product_detail" else base.take(MAX_VALUE_LEN)
    }

    /**
     * 검색어의 고정 어휘 "term" — 대소문자·전후 공백만 무시하고 사전과 비교,
     * 매칭되지 않으면 "기타".
     */
    fun searchTerm(query: String, vocabulary: Collection<String>): String {
        val t = query.trim().lowercase()
        if (t.isEmpty()) return OTHER
        // Unlike searchText, inner spaces are not collapsed here. So "ice  latte" can be matched
        // in q yet still yield "기타".
        val matched = vocabulary.firstOrNull { it.trim().lowercase() == t } ?: return OTHER
        return matched.trim().take(MAX_VALUE_LEN)
    }

    /** search 이벤트 detail. 빈 질의는 계측하지 않는다(null). */
    fun searchDetail(query: String, mode: String, hits: Int, vocabulary: Collection<String>): Map<String, String>? {
        val st = searchText(query, vocabulary) ?: return null
        return mapOf(
            "mode" to mode.take(MAX_VALUE_LEN),
            "len" to query.trim().length.toString(),
            "hits" to hits.coerceAtLeast(0).toString(),
            "q" to st.q,
            "matched" to st.matched.toString(),
            // 사전 매칭 실패 시에도 "기타"로 채운다.
            "term" to searchTerm(query, vocabulary),
        )
    }

    /** search_pick detail — rank와, 검색어가 비어 있지 않을 때만 mode/q/matched. */
    fun searchPickDetail(rank: Int, query: String, mode: String, vocabulary: Collection<String>): Map<String, String> =
        buildMap {
            put("rank", rank.toString())
            searchText(query, vocabulary)?.let {
                put("mode", mode.take(MAX_VALUE_LEN))
                put("q", it.q)
                put("matched", it.matched.toString())
            }
        }

    /** language_change detail — 검증 없이 길이캡만. */
    fun languageDetail(from: String, to: String): Map<String, String> =
        mapOf("from" to from.take(8), "to" to to.take(8))

    /**
     * 단순 탭 detail — {key: name}, pos는 0 이상인 값만 기록하고
     * 없거나 음수면 키 자체를 생략한다.
     */
    fun tapDetail(key: String, name: String, pos: Int?): Map<String, String> = buildMap {
        put(key, name.take(MAX_VALUE_LEN))
        if (pos != null && pos >= 0) put("pos", pos.toString())
    }

    /**
     * idle_wake detail — ad 40자 캡, idle_ms는 음수가 아닐 때만.
     * 둘 다 선택 필드라 한쪽만 있어도 된다(없는 키는 생략).
     */
    fun idleWakeDetail(adId: String?, idleMs: Long?): Map<String, String> = buildMap {
        if (!adId.isNullOrBlank()) put("ad", adId.take(MAX_VALUE_LEN))
        if (idleMs != null && idleMs >= 0L) put("idle_ms", idleMs.toString())
    }

    /** checkout_step detail — step, 비어 있지 않은 reason이 있으면 추가. */
    fun checkoutDetail(step: String, reason: String? = null): Map<String, String> = buildMap {
        put("step", step.take(MAX_VALUE_LEN))
        if (!reason.isNullOrBlank()) put("reason", reason.take(MAX_REASON_LEN))
    }
}
