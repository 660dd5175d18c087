package kr.co.selraria.order.feature.search

/**
 * 카테고리 alias 매칭 — 기기 내 사전만으로.
 *
 * 매칭 방식은 "원본 카테고리(ko)" 기준:
 *  · "exact" : 카테고리 이름이 패턴과 정확히 일치 ("=" 접두사, 예: "=면")
 *  · "contains" : 카테고리 이름에 패턴 포함 (접두사 없음)
 *  · "exclude" : 카테고리 이름에 포함되면 제외 ("!" 접두사, 예: "주류" 에 "!안주류")
 *
 * 검색 질의문은 ko/en/ja/zh 단어로 확장(words) — 다른 언어로 적어도 카테고리가 잡힘.
 */
object CategoryAliases {

  /** alias 매칭 시 점수 */
  const val SCORE_ALIAS = 35

  /** prefer 매칭 시 점수 — 같은 카테고리 안에서 상품명에 prefer 키워드가 들어간 상품을
   * 일반 alias 매칭(SCORE_ALIAS)보다 위로 띄우기 위한 상향치. */
  const val SCORE_PREFER = 45

  /** 카테고리 부분 문자열 매칭 — alias 매칭이 없을 때의 점수. */
  const val SCORE_CATEGORY_PARTIAL = 30

  /**
   * 카테고리 alias 하나. 매칭은 "카테고리 이름(원본)" 기준.
   *
   *  · patterns (원본 카테고리와 매칭)
   *      - "정확 일치"  ← "=" 접두사 (예: "=면")
   *      - "부분 일치"  ← 접두사 없음 (예: "비상약")
   *      - "제외 매칭"  ← "!" 접두사 (예: "!안주류") — 카테고리에 이 부분 문자열이 포함되면 제외
   *  · prefer      — 카테고리 안 우선 노출 키워드 (상품명에 포함 시 SCORE_PREFER).
   *  · words       — 검색 질의문 단어 (ko/en/ja/zh).
   */
  data class Entry(
    val patterns: List<String>,
    val prefer: List<String>,
    val words: List<String>,
  )

  /**
   * This is the normalized form of one Entry. Latin entries of words go to words and every other
   * word goes to alias, so each list gets its own matching rule in query. exact and contains may
   * hold empty strings, but exclude and prefer never do.
   */
  class Compiled(
    val exact: List<String>,
    val contains: List<String>,
    val exclude: List<String>,
    val words: List<String>,
    val prefer: List<String>,
    val alias: List<String>,
  )

  /**
   * This must stay lazy because ENTRIES is declared further down the object, and property
   * initializers run in declaration order. A direct initializer would read ENTRIES before it is
   * assigned. With lazy, the list is built once, on the first query or score.
   */
  private val compiled: List<Compiled> by lazy {
    ENTRIES.map { e ->
      val words = e.words.map(SearchMatcher::normalize).filter { it.isNotEmpty() }.distinct()
      val exact = e.patterns.filter { it.startsWith("=") }.map { SearchMatcher.normalize(it.drop(1)) }
      val contains = e.patterns.filter { !it.startsWith("=") && !it.startsWith("!") }
        .map(SearchMatcher::normalize)
      // Empty exclude patterns are dropped because catKo.contains("") is always true, and one bare
      // "!" would reject every category.
      val exclude = e.patterns.filter { it.startsWith("!") }
        .map { SearchMatcher.normalize(it.drop(1)) }.filter { it.isNotEmpty() }
      // 라틴 문자 단어(a-z, 0-9)는 words 로, 그 밖의 단어(한글/가나/한자)는 alias 로 나눔.
      //   words 는 토큰 단위 매칭, alias 는 substring 매칭에 사용.
      val latinWords = words.filter(::isLatin)
      // prefer 도 normalize + 빈값 제거 — score 시 상품명과 비교.
      val preferNorm = e.prefer.map(SearchMatcher::normalize).filter { it.isNotEmpty() }
      val alias = words.filter { !isLatin(it) }
      Compiled(exact, contains, exclude, latinWords, preferNorm, alias)
    }
  }

  /**
   * Uppercase letters, spaces, hyphens and every non-ASCII character fail this check, so such
   * words land in alias. An empty string counts as Latin.
   */
  private fun isLatin(s: String): Boolean = s.all { it in 'a'..'z' || it in '0'..'9' }

  /**
   * The exclude check has to run first so a "!" pattern overrides every positive match. For
   * example, the category "안주류" contains "주류", but "!안주류" rejects it before the contains check can
   * accept it.
   */
  private fun catMatches(c: Compiled, catKo: String): Boolean {
    if (c.exclude.any { catKo.contains(it) }) return false
    if (c.exact.any { it == catKo }) return true
    // Contains patterns are not filtered for empty strings when compiled. An empty pattern would
    // be contained in every category, so it is skipped here.
    return c.contains.any { it.isNotEmpty() && catKo.contains(it) }
  }

  // ─── 검색 질의 ───────────────────────────────────────────────────────────

  class Query(internal val hits: List<Compiled>, internal val nq: String)

  fun query(text: String): Query {
    val nq = SearchMatcher.normalize(text)
    if (nq.isEmpty()) return Query(emptyList(), nq)
    // 원본 질의를 표면 문자(lowercase) 단위로 잘게 쪼갬 — 단복수 변형 추가 시 분리에 사용.
    val tokens = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).map(SearchMatcher::normalize).filter { it.isNotEmpty() }
    // 검색어 변형을 생성 — 라틴계 영단어 끝의 s 만 떼어 보조 토큰으로 추가.
    //   "pads" → {"pads", "pad"}, "tampons" → {"tampons", "tampon"} — 사전과 단복수 불일치 해소.
    //   3자 이하와 비라틴 토큰은 변형 안 함.
    val queryTokens = tokens.toMutableSet()
    /**
     * Only a plural stem is added here, and the original token stays in the set. "pads" becomes
     * {"pads", "pad"}, while "gas" has 3 characters and stays as it is.
     */
    for (t in tokens) {
      if (t.length > 3 && t.endsWith("s") && isLatin(t)) {
        queryTokens.add(t.dropLast(1))
      }
    }
    // 라틴 단어(words): 질의어(nq) 와 정확 일치, 토큰 일치,
    //   또는 6자 이상(토큰이 여럿이면 5자 이상)일 때 nq 에 substring 으로 포함되면 매칭.
    val hits = compiled.filter { c ->
      c.words.any { w ->
        val ok = nq == w ||
            w in queryTokens ||
            (w.length >= 6 && nq.contains(w)) ||
            (w.length >= 5 && tokens.size > 1 && nq.contains(w))
        // Short Latin words only match the whole query or a single token, so "pad" or "sim" never
        // fires inside a longer word. A word of 6 or more characters, such as "medicine", matches
        // anywhere in nq. A 5-character word, such as "cable", matches as a substring only when
        // the query has more than one token.
        ok
      } ||
      // 비라틴 단어(alias): 정확 일치 또는 2자 이상이면 nq 에 substring 으로 포함될 때 매칭.
      c.alias.any { a ->
        val ok = nq == a || (a.length >= 2 && nq.contains(a))
        // A one-character alias such as "약", "면" or "밥" hits only when it is the whole query. A
        // longer alias matches as a substring, so "두통약있어요" hits through "두통약".
        ok
      }
    }
    /**
     * nq is kept alongside the hits because score's partial-substring step uses nq even when hits
     * is empty.
     */
    return Query(hits, nq)
  }

  /**
   * 비어있지 않은 텍스트를 차례로 질의해 매칭 결과가 있는 첫 Query 를 반환.
   * 모두 매칭이 없으면 첫 텍스트의 Query 를 반환.
   */
  fun queryFirst(texts: List<String>): Query {
    // Blank texts are skipped so they cannot become the primary query and hide a later text that
    // has hits.
    val nonBlank = texts.filter { it.isNotBlank() }
    // With no usable text, this returns a Query with empty nq and no hits, so score returns 0 for
    // every item.
    if (nonBlank.isEmpty()) return query("")
    val primary = query(nonBlank.first())
    if (primary.hits.isNotEmpty()) return primary
    for (i in 1 until nonBlank.size) {
      val q = query(nonBlank[i])
      if (q.hits.isNotEmpty()) return q
    }
    // If no text has alias hits, the first text's Query is still returned, so its nq can drive the
    // partial category fallback in score.
    return primary
  }

  /**
   * 상품 1건 점수 (0 = 매칭 없음).
   *
   * 두 가지 단계로 시도:
   *  1. alias (사전 등재, 35 / prefer 매칭 시 45)
   *  2. 카테고리 partial substring (30) — alias 매칭이 없을 때만
   */
  fun score(item: SearchItem, q: Query): Int {
    // An empty query or an item without categories always scores 0. This is also the result for
    // the Query built from all-blank input in queryFirst.
    if (q.nq.isEmpty() || item.categoryNames.isEmpty()) return 0
    // Only the ko name is used for alias matching, because patterns are written against the
    // original Korean category. Blank values and the literal string "null" are treated as missing.
    val catKos = item.categoryNames.mapNotNull { it["ko"]?.takeIf { s -> s.isNotBlank() && s != "null" } }
      .map(SearchMatcher::normalizeCached).filter { it.isNotEmpty() }
    // If no usable ko name is left, the item scores 0 even if it has names in other languages.
    if (catKos.isEmpty()) return 0
    var best = 0
    // 1) alias 매칭 (사전 등재, SCORE_ALIAS=35)
    //    prefer 가 등록된 alias 는 상품명에 prefer 키워드가 포함되면 SCORE_PREFER(45) 로 상향.
    if (q.hits.isNotEmpty()) {
      // Whether a hit earns the prefer score depends only on the hit and the item's names, not on
      // which category matched. So the inner loop stops at the first matching category, and the
      // outer loop keeps looking for a hit that scores higher.
      outer@ for (cat in q.hits) {
        for (k in catKos) {
          if (catMatches(cat, k)) {
            // Prefer keywords are compared against every language of the item name, and any single
            // match lifts the score to 45.
            val matchPrefer = cat.prefer.isNotEmpty() && item.names.values.any { v ->
              v.isNotBlank() && v != "null" &&
                cat.prefer.any { p -> SearchMatcher.normalizeCached(v).contains(p) }
            }
            val current = if (matchPrefer) SCORE_PREFER else SCORE_ALIAS
            best = maxOf(best, current)
            // SCORE_PREFER is the highest score this function returns, so the remaining hits
            // cannot raise best.
            if (best == SCORE_PREFER) break@outer   // 더 높은 점수 없음 — 조기 종료
            break
          }
        }
      }
    }
    // 2) 카테고리 partial substring — alias 점수가 이미 있으면 건너뜀.
    //    임계: 라틴계 3자+, 비라틴(한자/가나/한글) 2자+.
    if (best == 0 && q.nq.length >= (if (isLatin(q.nq)) 3 else 2)) {
      // This fallback compares the query against names in every language, not just ko, and it
      // checks containment in both directions. For example, the query "피자세트" contains the category
      // "피자" and scores 30. Category names shorter than 2 characters are ignored so one letter
      // cannot match broadly.
      val anyPartial = item.categoryNames.flatMap { it.values }
        .filter { it.isNotBlank() && it != "null" }
        .map(SearchMatcher::normalizeCached)
        .any { c -> c.length >= 2 && (q.nq.contains(c) || c.contains(q.nq)) }
      if (anyPartial) best = maxOf(best, SCORE_CATEGORY_PARTIAL)  // 30
    }
    // The result is always one of 0, SCORE_CATEGORY_PARTIAL, SCORE_ALIAS or SCORE_PREFER.
    return best
  }

  // ─── 엔트리 ──────────────────────────────────────────────────────────────

  val ENTRIES: List<Entry> = listOf(

    // ─── 생리용품 (여성용품) ─────────────────────────────────────────────────
    Entry(
      patterns = listOf("여성용품"),
      prefer = listOf("좋은느낌", "템포", "화이트", "위스퍼", "쏘피", "바디피트", "생리대", "탐폰"),
      words = listOf(
        // ko
        "생리대", "생리용품", "생리", "패드", "오버나이트", "탐폰", "팬티라이너", "위생대", "여성위생",
        // en
        "sanitary pad", "pad", "pads", "sanitary napkin", "napkin", "tampon", "tampons",
        "panty liner", "pantyliner", "period", "menstrual", "feminine", "feminine care", "feminine hygiene",
        // ja/zh
        "ナプキン", "生理用品", "生理用ナプキン", "生理", "タンポン", "おりものシート", "ライナー", "卫生巾", "衛生棉", "卫生棉",
        "姨妈巾", "棉条", "护垫", "護墊", "生理用品", "月经",
      ),
    ),

    // ─── 비상약 ─────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("비상약"),
      prefer = emptyList(),
      words = listOf(
        "약", "상비약", "구급약", "비상약", "의약품", "약국", "약품",
        "medicine", "medicines", "medication", "pharmacy", "first aid",
        "drug", "drugstore",
        "薬", "くすり", "常備薬", "医薬品", "救急",
        "药", "藥", "药品", "藥品", "常备药", "急救",
      ),
    ),
    Entry(
      patterns = listOf("비상약"),
      prefer = listOf("타이레놀", "게보린", "펜잘", "이부프로펜", "애드빌"),
      words = listOf(
        "두통약", "두통", "진통제", "해열제", "생리통", "치통", "머리아파", "열나",
        "headache", "painkiller", "pain killer", "pain reliever", "pain relief", "fever",
        "tylenol", "advil", "ibuprofen",
        "頭痛薬", "頭痛", "鎮痛剤", "痛み止め", "解熱剤",
        "头痛药", "頭痛藥", "头痛", "止痛药", "止痛藥", "退烧药", "退燒藥", "布洛芬",
      ),
    ),
    Entry(
      patterns = listOf("비상약"),
      prefer = listOf("판콜", "판피린", "콜대원", "테라플루"),
      words = listOf(
        "감기약", "감기", "기침", "콧물", "목감기", "몸살",
        "cold medicine", "flu", "cough", "sore throat", "runny nose",
        "風邪薬", "風邪", "咳",
        "感冒药", "感冒藥", "感冒", "咳嗽",
      ),
    ),
    Entry(
      patterns = listOf("비상약"),
      prefer = listOf("훼스탈", "베아제", "까스활명수", "활명수"),
      words = listOf(
        "소화제", "소화", "체했", "배탈", "속쓰림", "더부룩",
        "digestive", "indigestion", "stomach", "upset stomach", "antacid",
        "胃薬", "消化薬", "胃痛",
        "消化药", "消化藥", "胃药", "肠胃药",
      ),
    ),
    Entry(
      patterns = listOf("비상약", "잡화"),
      prefer = listOf("밴드"),
      words = listOf(
        "밴드", "반창고", "대일밴드", "상처", "까졌",
        "band aid", "bandaid", "band-aid", "plaster", "bandage", "bandages",
        "絆創膏", "ばんそうこう", "バンドエイド",
        "创可贴", "創可貼", "邦迪", "ok绷",
      ),
    ),
    Entry(
      patterns = listOf("비상약"),
      prefer = listOf("파스"),
      words = listOf(
        "파스", "근육통", "삐었", "어깨결림", "pain patch", "patch", "muscle pain",
        "湿布", "シップ", "膏药", "膏藥", "止痛贴",
      ),
    ),
    Entry(
      patterns = listOf("숙취해소"),
      prefer = emptyList(),
      words = listOf(
        "숙취", "숙취해소", "해장", "술깨는", "술깨", "hangover", "hangover cure", "hangover relief",
        "二日酔い", "二日酔", "ウコン", "酔い覚まし", "解酒", "醒酒", "解酒药", "宿醉",
      ),
    ),

    // ─── 안주 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("안주"),
      prefer = emptyList(),
      words = listOf(
        "술안주", "안줏거리", "마른안주", "안주",
        "견과", "견과류", "땅콩", "오징어", "육포",
        "bar snacks", "snacks for drinks", "beer snacks", "jerky", "nuts", "peanuts", "dried squid",
        "おつまみ", "つまみ", "酒のつまみ", "ナッツ", "ジャーキー",
        "下酒菜", "坚果", "花生", "鱿鱼丝", "肉干",
      ),
    ),

    // ─── 잡화 ──────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("잡화"),
      prefer = listOf("충전", "배터리", "케이블"),
      words = listOf(
        "충전기", "충전선", "케이블", "보조배터리", "배터리", "충전",
        "아이폰충전기", "c타입",
        "charger", "charging", "charging cable", "cable", "usb", "power bank",
        "powerbank", "battery", "iphone charger", "usb c", "type c", "lightning",
        "充電器", "ケーブル", "モバイルバッテリー", "充電",
        "充电器", "充電器", "充电线", "数据线", "充电宝", "充電寶", "充电",
      ),
    ),
    Entry(
      patterns = listOf("잡화", "여성용품", "뷰티툴"),
      prefer = listOf("칫솔", "치약", "리스테린", "가그린", "가글"),
      words = listOf(
        "칫솔", "치약", "가글", "구강", "양치", "구강청결제", "세면도구",
        "toothbrush", "toothpaste", "mouthwash", "dental", "toiletries",
        "歯ブラシ", "歯磨き粉", "歯磨き", "マウスウォッシュ",
        "洗面用具", "牙刷", "牙膏", "漱口水", "洗漱用品",
      ),
    ),
    Entry(
      patterns = listOf("잡화", "언더웨어"),
      prefer = listOf("팬티", "양말", "파자마", "잠옷", "슬립", "에어핏"),
      words = listOf(
        "속옷", "팬티", "양말", "내의", "잠옷", "파자마", "슬립", "언더웨어",
        "underwear", "panties", "briefs", "socks", "pajamas", "pyjamas", "sleepwear", "nightwear", "lingerie",
        "下着", "パンツ", "靴下", "パジャマ", "寝間着", "ルームウェア",
        "内裤", "內褲", "袜子", "襪子", "睡衣", "内衣", "內衣",
      ),
    ),
    Entry(
      patterns = listOf("잡화", "여성용품"),
      prefer = listOf("리뉴", "렌즈"),
      words = listOf(
        "렌즈", "렌즈액", "렌즈세척액", "식염수", "렌즈케이스", "콘택트렌즈",
        "contact lens", "contacts", "lens solution", "saline", "lens case",
        "コンタクト", "コンタクトレンズ", "保存液", "レンズケース",
        "隐形眼镜", "隱形眼鏡", "护理液", "護理液", "镜盒",
      ),
    ),
    Entry(
      patterns = listOf("잡화"),
      prefer = listOf("젓가락", "수저", "오프너", "와인잔"),
      words = listOf(
        "젓가락", "수저", "숟가락", "포크", "와인잔", "오프너", "병따개", "와인따개", "컵",
        "chopsticks", "spoon", "spoons", "cutlery", "wine glass", "opener", "corkscrew", "bottle opener",
        "箸", "割り箸", "スプーン", "栓抜き", "ワインオープナー", "ワイングラス",
        "筷子", "勺子", "开瓶器", "開瓶器", "酒杯", "红酒杯",
      ),
    ),
    Entry(
      patterns = listOf("잡화"),
      prefer = listOf("라이타", "라이터"),
      words = listOf("라이터", "라이타", "lighter", "ライター", "打火机", "打火機"),
    ),
    Entry(
      patterns = listOf("여행편의", "잡화"),
      prefer = listOf("유심"),
      words = listOf(
        "유심", "유심칩", "심카드", "데이터",
        "sim", "sim card", "usim", "esim", "data",
        "simカード", "シムカード", "sim", "电话卡", "電話卡", "手机卡", "上网卡", "流量卡",
      ),
    ),
    Entry(
      patterns = listOf("잡화"),
      prefer = emptyList(),
      words = listOf(
        "생활용품", "일용품", "여행용품", "편의용품", "잡화",
        "sundries", "daily necessities", "travel kit", "travel goods", "essentials",
        "日用品", "旅行用品", "雑貨", "日用品", "旅行用品", "杂货", "雜貨",
      ),
    ),
    // ─── 뷰티툴 ─────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("뷰티툴"),
      prefer = emptyList(),
      words = listOf(
        "면도기", "면도", "쉐이빙", "화장품", "화장솜", "손톱깎이", "빗",
        "로션", "클렌징", "세안", "뷰티", "미용",
        "razor", "shaver", "shaving", "cosmetics", "skincare", "cotton pad",
        "nail clipper", "comb", "lotion", "cleanser", "face wash", "beauty",
        "カミソリ", "髭剃り", "化粧品", "爪切り", "くし", "洗顔", "化粧水", "剃须刀", "刮胡刀", "化妆品", "指甲刀", "梳子", "洗面奶", "美妆",
      ),
    ),

    // ─── 음료 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("음료"),
      prefer = emptyList(),
      words = listOf(
        "마실것", "마실거", "음료", "음료수", "탄산", "탄산음료", "주스", "쥬스", "이온음료", "에너지드링크", "드링크",
        "drink", "drinks", "beverage", "beverages", "soda", "soft drink", "juice", "energy drink",
        "飲み物", "ドリンク", "ジュース", "炭酸", "ソフトドリンク",
        "饮料", "飲料", "喝的", "果汁", "汽水",
      ),
    ),

    // ─── 과자 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("과자"),
      prefer = emptyList(),
      words = listOf("스낵", "군것질", "주전부리", "간식", "과자", "snack", "snacks", "chips", "crisps", "cookies", "candy", "お菓子", "スナック", "菓子", "ポテトチップス", "零食", "饼干", "餅乾", "薯片", "小零食"),
    ),

    // ─── 디저트 (아이스크림 / 빙수) ─────────────────────────────────────────────
    Entry(
      patterns = listOf("아이스크림", "빙수", "디저트"),
      prefer = emptyList(),
      words = listOf(
        "아이스", "빙과", "아이스바", "디저트", "후식",
        "빙수", "팥빙수", "단거", "ice cream", "icecream", "gelato", "popsicle",
        "dessert", "desserts", "sweets", "shaved ice", "bingsu",
        "アイスクリーム", "アイス", "デザート", "かき氷", "スイーツ",
        "冰淇淋", "雪糕", "冰棍", "甜点", "甜品", "刨冰",
      ),
    ),

    // ─── 컵라면 / 면 ────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("컵라면", "=면"),
      prefer = emptyList(),
      words = listOf(
        "컵라면", "라면", "라멘", "면", "국수", "면요리",
        "noodles", "noodle", "instant noodles", "cup noodles", "cup noodle", "ramen", "ramyeon",
        "カップ麺", "カップラーメン", "ラーメン", "麺",
        "泡面", "方便面", "杯面", "面条", "麵",
      ),
    ),

    // ─── 주류 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("주류", "!안주류"),
      prefer = emptyList(),
      words = listOf("술", "알코올", "주류", "alcohol", "booze", "liquor", "alcoholic", "お酒", "酒", "アルコール", "酒", "酒类", "酒類"),
    ),

    // ─── 식사 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("식사", "덮밥", "라이스볼"),
      prefer = emptyList(),
      words = listOf(
        "밥", "식사", "끼니", "한식", "덮밥", "밥류", "저녁", "점심",
        "meal", "meals", "rice", "rice bowl", "dinner", "lunch", "korean food",
        "ご飯", "ごはん", "食事", "丼", "どんぶり", "定食",
        "饭", "飯", "米饭", "盖饭", "蓋飯",
        "正餐",
      ),
    ),

    // ─── 국 ─────────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("삼계탕", "북엇국", "스프", "닭도리탕"),
      prefer = emptyList(),
      words = listOf("국",
        "국물", "탕", "찌개", "수프", "해장국", "보양식",
        "soup", "stew", "hot soup",
        "スープ", "鍋", "鍋料理", "サムゲタン", "汤", "湯", "炖汤", "参鸡汤"),
    ),

    // ─── 사이드 ─────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("사이드"),
      prefer = emptyList(),
      words = listOf("사이드", "사이드메뉴", "곁들임", "side", "sides", "side dish", "side menu", "サイド", "サイドメニュー", "配菜", "小菜"),
    ),

    // ─── 세트 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("세트", "콤보"),
      prefer = emptyList(),
      words = listOf("세트", "세트메뉴", "콤보", "set", "set menu", "combo", "セット", "套餐"),
    ),

    // ─── 피자 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("피자"),
      prefer = emptyList(),
      words = listOf("피자", "pizza", "ピザ", "披萨", "比萨", "披薩"),
    ),

    // ─── 치킨 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("치킨"),
      prefer = emptyList(),
      words = listOf("치킨", "통닭", "닭", "후라이드", "양념치킨", "chicken", "fried chicken", "チキン", "フライドチキン", "唐揚げ", "炸鸡", "炸雞", "鸡", "雞"),
    ),

    // ─── 버거 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("버거"),
      prefer = emptyList(),
      words = listOf("버거", "햄버거", "burger", "hamburger", "ハンバーガー", "バーガー", "汉堡", "漢堡"),
    ),

    // ─── 해산물 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("해산물"),
      prefer = emptyList(),
      words = listOf("해산물", "회", "해물", "seafood", "海鮮", "魚介", "海鲜", "海鮮"),
    ),

    // ─── 분식 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("분식"),
      prefer = emptyList(),
      words = listOf("분식", "김밥", "튀김", "떡볶이", "street food", "korean snacks", "tteokbokki", "屋台", "粉食", "トッポッキ", "韩式小吃", "小吃", "炒年糕"),
    ),

    // ─── 포케 ───────────────────────────────────────────────────────────────
    Entry(
      patterns = listOf("포케"),
      prefer = emptyList(),
      words = listOf("샐러드", "포케", "다이어트", "salad", "poke", "healthy", "サラダ", "ポケ", "沙拉", "色拉"),
    ),

    // ─── 에르메스/향수 (럭셔리) ─────────────────────────────────────────────
    Entry(
      patterns = listOf("에르메스", "샤넬", "디올"),
      prefer = emptyList(),
      words = listOf("향수", "명품", "어메니티", "선물", "선물세트", "기념일", "perfume", "fragrance", "luxury", "gift", "gift set", "amenity", "amenities", "香水", "ブランド", "ギフト", "プレゼント", "香水", "奢侈品", "礼物", "禮物", "礼盒"),
    ),
  )
}
