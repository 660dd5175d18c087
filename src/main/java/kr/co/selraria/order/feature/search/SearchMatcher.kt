package kr.co.selraria.order.feature.search

import java.text.Normalizer
import kotlin.jvm.internal.Ref
import kr.co.selraria.order.feature.catalog.AdultGateRules
import kr.co.selraria.order.feature.catalog.Ui23Rules

/**
 * 기기 내 검색 — 검색어를 자리(상품 한 종류 + 수량)로 나누고, 자리마다 상품 이름·브랜드 이름·
 * 카테고리 alias([CategoryAliases])로 점수를 매긴다.
 *
 * 예: "코카콜라 하나, 본죽 전복죽 2개" → ("코카콜라", 1) / ("본죽 전복죽", 2).
 * 음성 입력처럼 구분자 없이 "콜라 두 개 새우깡 하나" 로 와도 수량 표현이 자리를 끊는다.
 */
object SearchMatcher {

    /** 상품 이름과 검색어가 같음. */
    const val SCORE_EXACT = 100

    /** 상품 이름이 검색어로 시작. */
    const val SCORE_PREFIX = 90

    /** 브랜드 이름 + 상품 이름을 함께 말함("본죽 전복죽"). */
    const val SCORE_STORE_AND_NAME = 85

    /** 상품 이름에 검색어가 들어 있음. */
    const val SCORE_CONTAINS = 80

    /** 검색어에 상품 이름이 통째로 들어 있음("코카콜라 주세요"). */
    const val SCORE_NAME_IN_QUERY = 75

    /** 검색어 낱말이 모두 상품 이름에 들어 있음. */
    const val SCORE_ALL_TOKENS = 70

    /** 브랜드 이름만 말함 — 그 브랜드 상품 전부. */
    const val SCORE_STORE = 50

    /** 음성 오인식 보정용 유사 이름(글자쌍 유사도). */
    const val SCORE_SIMILAR = 40

    /** 유사 이름으로 볼 글자쌍 유사도 하한. */
    private const val SIMILAR_MIN = 0.6

    /** 이름 적중이 이 점수 이상이면 카테고리 부분 일치(30)는 뺀다. */
    private const val NAME_HIT_FLOOR = SCORE_SIMILAR

    /** 현재 언어 이름으로 맞으면 같은 점수끼리 앞에 서도록 더한다. */
    private const val LANG_BONUS = 1

    /** 수량 상한 — 화면 수량 조절 범위(1..99)와 같다. */
    private const val MAX_QUANTITY = 99

    // ─── 정규화 ───────────────────────────────────────────────────────────

    /**
     * 비교용 정규화 — NFKC(전각→반각), 소문자, 글자·숫자만 남김(공백·기호 제거).
     * "Coca-Cola 500ml" → "cocacola500ml", "ＣＯＬＡ" → "cola".
     */
    fun normalize(s: String): String {
        val nfkc = Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase()
        return buildString(nfkc.length) {
            // Surrogate chars are not letters, so characters outside the BMP are dropped.
            for (c in nfkc) if (Character.isLetterOrDigit(c)) append(c)
        }
    }

    private const val CACHE_LIMIT = 4096
    /**
     * Access order (true) makes the map least-recently-used; the oldest entry goes once size
     * exceeds 4096.
     */
    private val cache = object : LinkedHashMap<String, String>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > CACHE_LIMIT
    }

    /** 같은 상품·카테고리 이름을 매 검색마다 다시 정규화하지 않도록 최근 값을 기억한다. */
    fun normalizeCached(s: String): String = synchronized(cache) {
        // Reads stay under the lock too, because a get on an access-ordered map reorders it.
        cache[s] ?: normalize(s).also { cache[s] = it }
    }

    // ─── 수량·자리 나누기 ────────────────────────────────────────────────

    /** 수량을 세는 단위(한국어·일본어·중국어·영어). */
    private val COUNTERS = listOf(
        "개", "병", "캔", "잔", "봉지", "봉", "그릇", "인분", "팩", "세트", "판", "마리",
        "個", "つ", "本", "杯", "缶", "袋", "個入", "个", "瓶", "罐", "份", "包", "碗", "盒",
        "pcs", "pc", "ea", "pack", "packs", "bottle", "bottles", "can", "cans", "cup", "cups",
    )

    /** 수량 낱말 → 숫자. 단위가 붙은 꼴("두 개")과 홀로 쓰는 꼴("하나", "two")을 모두 담는다. */
    private val QUANTITY_WORDS: Map<String, String> = buildMap {
        // 한국어 고유어 수 관형사는 단위가 붙을 때만 수량이다("한 개", "두병").
        val nativePrefix = listOf("한", "두", "세", "네", "다섯", "여섯", "일곱", "여덟", "아홉", "열")
        val koCounters = listOf("개", "병", "캔", "잔", "봉지", "봉", "그릇", "인분", "팩", "세트", "판", "마리")
        nativePrefix.forEachIndexed { i, w ->
            for (c in koCounters) {
                // Index plus one: "한" gives 1 and "다섯" gives 5, in both joined and spaced forms.
                put("$w$c", "${i + 1}")
                put("$w $c", "${i + 1}")
            }
        }
        listOf("하나", "둘", "셋", "넷", "다섯", "여섯", "일곱", "여덟", "아홉", "열")
            .forEachIndexed { i, w -> put(w, "${i + 1}") }
        listOf("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten")
            .forEachIndexed { i, w -> put(w, "${i + 1}") }
        listOf("ひとつ", "ふたつ", "みっつ", "よっつ", "いつつ", "むっつ", "ななつ", "やっつ", "ここのつ", "とお")
            .forEachIndexed { i, w -> put(w, "${i + 1}") }
        listOf("一つ", "二つ", "三つ", "四つ", "五つ", "六つ", "七つ", "八つ", "九つ")
            .forEachIndexed { i, w -> put(w, "${i + 1}") }
        val zhDigits = listOf("一", "两", "三", "四", "五", "六", "七", "八", "九", "十")
        for (c in listOf("个", "瓶", "罐", "杯", "份", "包", "碗", "盒", "個")) {
            // "一" gives 1, "两" 2 and "十" 10 for each counter.
            zhDigits.forEachIndexed { i, w -> put("$w$c", "${i + 1}") }
        }
        put("二个", "2")
        put("兩個", "2")
    }

    /** 긴 낱말부터 바꿔야 "열하나"의 "하나" 같은 부분 치환이 먼저 일어나지 않는다. */
    private val QUANTITY_REPLACERS: List<Pair<Regex, String>> =
        QUANTITY_WORDS.entries.sortedWith(LongerKeyFirstComparator()).map { (word, digits) ->
            // 한글·라틴 낱말은 다른 글자에 붙어 있으면 바꾸지 않는다("하나로마트", "phone").
            // 한자·가나는 띄어 쓰지 않으므로 경계를 보지 않는다.
            val bounded = word.any { it in 'a'..'z' || it in '가'..'힣' }
            val pattern = Regex.escape(word)
            // Digits are padded with spaces so the standalone-number branch of QUANTITY_PATTERN
            // can match them: "콜라 두 개" becomes "콜라  2  ".
            Regex(if (bounded) "(?<![a-z가-힣0-9])$pattern(?![a-z가-힣0-9])" else pattern) to " $digits "
        }

    /** 단위 정규식 — 긴 단위부터("봉지" 가 "봉" 보다 먼저). */
    private val COUNTER_PATTERN: String =
        COUNTERS.sortedWith(LongerWordFirstComparator()).joinToString("|") { Regex.escape(it) }

    /**
     * 수량 표현: "2개", "2 개", "x2", "×2", 그리고 홀로 선 숫자("콜라 2").
     * "500ml", "5입", "2%" 처럼 다른 글자에 붙은 숫자는 수량이 아니다.
     */
    private val QUANTITY_PATTERN = Regex(
        "(?<![\\d.])(\\d{1,2})\\s*(?:$COUNTER_PATTERN)(?![a-z가-힣0-9])" +
            "|[x×*]\\s*(\\d{1,2})(?![\\p{L}\\p{N}])" +
            "|(?<![\\p{L}\\p{N}.%])(\\d{1,2})(?![\\p{L}\\p{N}%.])",
    )

    /** 여러 상품을 한 번에 말할 때의 구분 낱말 — 긴 것부터. */
    private val SEPARATOR_WORDS = listOf("그리고", "이랑", "하고", "랑", "and", "還有", "还有", "和", "및")

    /**
     * Korean joining words must follow a non-space character and precede whitespace ("콜라랑 사이다");
     * symbols split anywhere.
     */
    private val SEPARATOR = Regex(
        "\\s*[,，、;；+&/]\\s*" +
            "|\\s+(?:and|그리고|및|还有|還有|和)\\s+" +
            "|(?<=\\S)(?:" + SEPARATOR_WORDS.filter { it.all { c -> c in '가'..'힣' } }
            .sortedWith(LongerWordFirstComparator()).joinToString("|") + ")\\s+",
    )

    /** 검색 뜻이 없는 말("검색", "주세요") — 자리에서 지운다. */
    private val FILLER = Regex(
        "(?<![a-z가-힣0-9])(?:검색해\\s*줘|검색|찾아\\s*줘|주세요|부탁해요|주문|please|search|order)(?![a-z가-힣0-9])" +
            "|ください|下さい|请|要",
        RegexOption.IGNORE_CASE,
    )

    /** 낱말 끝 목적격 조사("콜라를") — 두 글자 이상 낱말에서만. */
    private val OBJECT_PARTICLE = Regex("(?<=[가-힣]{2})[을를](?![가-힣])")

    /** 검색어를 자리로 나눈다. 수량만 있는 자리는 수량 없는 앞 자리에 붙이고, 글자가 남지 않는 자리는 버린다. */
    fun segments(query: String): List<SearchSegment> =
        query.split(SEPARATOR)
            .flatMap { extractQuantity(it) }
            .map { it.copy(text = OBJECT_PARTICLE.replace(FILLER.replace(it.text, " "), "").trim()) }
            .fold(ArrayList<SearchSegment>()) { acc, seg ->
                // "콜라 / 2개" 처럼 수량만 따로 온 자리는 앞 자리에 붙인다.
                if (normalize(seg.text).isEmpty() && seg.quantity != null &&
                    acc.isNotEmpty() && acc.last().quantity == null
                ) {
                    acc[acc.lastIndex] = acc.last().copy(quantity = seg.quantity)
                } else {
                    acc += seg
                }
                acc
            }
            .filter { normalize(it.text).isNotEmpty() }

    /**
     * 한 덩어리에서 수량 표현을 찾아 자리를 끊는다. 수량 표현이 없으면 원문 그대로 한 자리(수량 null).
     * "콜라 두 개 새우깡 하나" → ("콜라", 2), ("새우깡", 1).
     */
    fun extractQuantity(text: String): List<SearchSegment> {
        // The padding gives the boundary lookarounds a non-letter at both ends. Segments cut from
        // s are lowercased; only the no-match case keeps the original casing.
        var s = " " + text.lowercase() + " "
        for ((re, digits) in QUANTITY_REPLACERS) s = re.replace(s, digits)
        val matches = QUANTITY_PATTERN.findAll(s).toList()
        if (matches.isEmpty()) return listOf(SearchSegment(text.trim(), null))
        val out = ArrayList<SearchSegment>()
        var from = 0
        var pending: Int? = null
        for (m in matches) {
            val before = s.substring(from, m.range.first).trim()
            // Exactly one group is non-empty and holds at most two digits, so parsing succeeds;
            // coerceIn turns "0개" into 1.
            val n = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.toIntOrNull()
            val quantity = n?.coerceIn(1, MAX_QUANTITY)
            if (before.isNotEmpty()) {
                // A leading quantity goes to this text, and this match's quantity waits for the
                // next: "2개 콜라 3개 사이다" gives ("콜라", 2), ("사이다", 3).
                out += SearchSegment(before, pending ?: quantity)
                if (pending != null) pending = quantity
            } else if (out.isNotEmpty() && out.last().quantity == null) {
                // "콜라 / 2개" 처럼 수량이 뒤에 따로 오면 앞 자리에 붙인다.
                out[out.lastIndex] = out.last().copy(quantity = quantity)
            } else if (out.isEmpty()) {
                // "2개 콜라" 처럼 수량이 앞에 오면 뒤 자리에 붙인다.
                pending = quantity
            }
            from = m.range.last + 1
        }
        val rest = s.substring(from).trim()
        // A trailing quantity with no text makes a segment with empty text; segments() attaches it
        // to the previous one or drops it.
        if (rest.isNotEmpty() || pending != null) out += SearchSegment(rest, pending)
        return out
    }

    // ─── 검색 ────────────────────────────────────────────────────────────

    /**
     * [q] 로 [items] 를 찾는다. 자리가 여럿이면 자리마다 가장 잘 맞는 상품을 먼저, 그 뒤에 나머지를
     * 점수 순으로 둔다. 같은 상품은 한 번만, 최대 [limit] 건.
     */
    fun search(items: List<SearchItem>, q: String, lang: String, limit: Int): List<SearchHit> {
        if (q.isBlank() || limit <= 0) return emptyList()
        // 앞 자리의 1등 상품은 뒷 자리 후보에서 뺀다 — "콜라 하나 콜라 제로 하나" 가 두 상품이 되게.
        val taken = HashSet<String>()
        // taken grows inside map in segment order, so each segment excludes only the top hits of
        // earlier segments.
        val perSegment = segments(q).map { seg ->
            matchSegment(items, seg, lang, taken).also { hits -> hits.firstOrNull()?.let { taken += it.itemId } }
        }
        if (perSegment.isEmpty()) return emptyList()
        val out = LinkedHashMap<String, SearchHit>()
        if (perSegment.size > 1) {
            // With several segments, each segment's top hit comes first in segment order;
            // putIfAbsent then keeps that first entry when the same item reappears.
            for (hits in perSegment) hits.firstOrNull()?.let { out.putIfAbsent(it.itemId, it) }
        }
        perSegment.flatten().sortedWith(SearchHitScoreComparator()).forEach { out.putIfAbsent(it.itemId, it) }
        return out.values.take(limit)
    }

    /** 한 자리의 적중 — 점수 높은 순. */
    private fun matchSegment(
        items: List<SearchItem>,
        segment: SearchSegment,
        lang: String,
        taken: Set<String> = emptySet(),
    ): List<SearchHit> {
        val normalized = normalize(segment.text)
        if (normalized.isEmpty()) return emptyList()
        val query = CategoryAliases.query(segment.text)
        val tokens = tokensOf(segment.text)
        // 이 자리에서 나온 가장 높은 이름 점수 — 카테고리 부분 일치를 거를 때 쓴다.
        val best = Ref.ObjectRef<Int>().apply { element = 0 }
        val hits = items.mapNotNull(SearchItemMatch(lang, normalized, best, query, taken, segment, tokens))
        // Once any name or brand score reaches 40, weaker hits such as a category partial match
        // (30) are dropped; otherwise every hit above zero stays.
        val floor = if (best.element >= NAME_HIT_FLOOR) NAME_HIT_FLOOR else 0
        return hits.filter { it.score >= floor }.sortedWith(SearchHitScoreComparator())
    }

    private fun tokensOf(text: String): Set<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).map(::normalize).filter { it.isNotEmpty() }.toSet()

    /**
     * 상품 한 건의 점수. 0 이면 null(적중 아님).
     *
     * @param lang 현재 화면 언어(이 언어의 이름으로 맞으면 같은 점수끼리 앞에 선다)
     * @param normalized 이 자리의 정규화 검색어
     * @param best 이 자리에서 지금까지 나온 가장 높은 이름 점수
     * @param taken 앞 자리에서 이미 1등으로 고른 상품 id — 건너뛴다
     * @param tokens 이 자리의 정규화 낱말
     */
    fun matchItem(
        lang: String,
        normalized: String,
        best: Ref.ObjectRef<Int>,
        query: CategoryAliases.Query,
        taken: Set<String>,
        segment: SearchSegment,
        tokens: Set<String>,
        item: SearchItem,
    ): SearchHit? {
        if (item.id in taken) return null
        var nameScore = 0
        for ((l, raw) in item.names) {
            if (raw.isBlank() || raw == "null") continue
            val s = nameScore(normalizeCached(raw), normalized, tokens)
            // Current-language bonus: an exact hit scores 101 and beats an exact hit in another
            // language at 100.
            if (s > 0) nameScore = maxOf(nameScore, if (l == lang) s + LANG_BONUS else s)
        }
        val storeScore = storeScore(item, normalized, tokens)
        val nameAndScore = maxOf(nameScore, storeScore)
        if (nameAndScore > (best.element ?: 0)) best.element = nameAndScore
        val score = maxOf(nameAndScore, CategoryAliases.score(item, query))
        return if (score > 0) SearchHit(item.id, score, segment.quantity) else null
    }

    private fun nameScore(name: String, nq: String, tokens: Set<String>): Int {
        if (name.isEmpty()) return 0
        return when {
            name == nq -> SCORE_EXACT
            // A one-character query can score only by exact match: every other branch needs two or
            // three characters.
            name.startsWith(nq) && nq.length >= 2 -> SCORE_PREFIX
            name.contains(nq) && nq.length >= 2 -> SCORE_CONTAINS
            name.length >= 2 && nq.contains(name) -> SCORE_NAME_IN_QUERY
            tokens.size > 1 && tokens.all { name.contains(it) } -> SCORE_ALL_TOKENS
            name.length >= 3 && nq.length >= 3 && similarity(name, nq) >= SIMILAR_MIN -> SCORE_SIMILAR
            else -> 0
        }
    }

    /** 브랜드 이름만(→ 그 브랜드 전부), 또는 브랜드 이름 + 상품 이름 낱말을 함께 말한 경우. */
    private fun storeScore(item: SearchItem, nq: String, tokens: Set<String>): Int {
        var out = 0
        for (raw in item.storeNames.values) {
            if (raw.isBlank() || raw == "null") continue
            val store = normalizeCached(raw)
            if (store.length < 2) continue
            // A query equal to the brand returns 50 at once, skipping the remaining store names.
            if (store == nq) return SCORE_STORE
            if (!nq.contains(store)) continue
            // 브랜드를 뺀 나머지가 상품 이름에 들어 있으면 "본죽 전복죽" 꼴.
            val rest = nq.replace(store, "")
            // Drops tokens that are the brand or part of it, so only product words must appear in
            // the name.
            val restTokens = tokens.filter { it != store && !store.contains(it) }
            val nameHit = item.names.values.any { v ->
                val n = normalizeCached(v)
                n.isNotEmpty() && ((rest.length >= 2 && n.contains(rest)) ||
                    (restTokens.isNotEmpty() && restTokens.all { n.contains(it) }))
            }
            out = maxOf(out, if (nameHit) SCORE_STORE_AND_NAME else SCORE_STORE)
        }
        return out
    }

    /** 글자쌍(bigram) Dice 유사도, 0..1. */
    private fun similarity(a: String, b: String): Double {
        // Example: "cocacola" against "cocakola" shares 5 of 7 + 7 bigrams, 10 / 14 ≈ 0.71, which
        // passes SIMILAR_MIN.
        val x = a.windowed(2)
        val y = b.windowed(2).toMutableList()
        if (x.isEmpty() || y.isEmpty()) return 0.0
        val total = x.size + y.size
        var common = 0
        // remove consumes one copy, so a repeated bigram counts only as often as it occurs in
        // both.
        for (g in x) if (y.remove(g)) common++
        return 2.0 * common / total
    }

    // ─── 음성 대안 고르기 ─────────────────────────────────────────────────

    /**
     * 인식기가 준 대안 문장 중 카탈로그와 가장 잘 맞는 문장. 자리마다 가장 높은 점수의 합으로 견주고,
     * 같으면 앞선(인식기가 더 확신한) 대안. 어느 대안도 맞는 상품이 없으면 null.
     */
    fun bestCandidate(items: List<SearchItem>, alternatives: List<String>, lang: String): String? {
        var best: String? = null
        var bestScore = 0
        for (alt in alternatives) {
            if (alt.isBlank()) continue
            // No taken set here, so one item can count for several segments.
            val score = segments(alt).sumOf { seg -> matchSegment(items, seg, lang).firstOrNull()?.score ?: 0 }
            // Strict comparison keeps the earlier alternative on a tie, and a total of 0 is never
            // chosen.
            if (score > bestScore) {
                best = alt.trim()
                bestScore = score
            }
        }
        return best
    }

    // ─── 연령 제한 ───────────────────────────────────────────────────────

    /**
     * 주류로 보이는가 — 상품 이름이 주류 낱말을 담거나([Ui23Rules.isAdultOnly]),
     * 카테고리가 "주류"(안주류 제외)일 때.
     */
    fun looksAlcoholic(names: Collection<String>, categoryNames: Collection<String>): Boolean {
        val snackCategory = categoryNames.any { normalizeCached(it).contains("안주") }
        // "안주류" contains both words, so it does not count as an alcohol category.
        if (categoryNames.any { val c = normalizeCached(it); c.contains("주류") && !c.contains("안주") }) return true
        // 안주 카테고리 상품("맥주안주 믹스넛")은 이름만으로 주류로 보지 않는다.
        return !snackCategory && Ui23Rules.isAdultOnly(names)
    }

    /** 음성 후보에서 뺄 성인 상품 — 주류이거나 성인 키워드([AdultGateRules.isAdultGoods])가 있는 항목. */
    fun isAdultGoodsItem(item: SearchItem): Boolean =
        item.adultOnly ||
            AdultGateRules.isAdultGoods(item.names.values + item.categoryNames.flatMap { it.values })
}
