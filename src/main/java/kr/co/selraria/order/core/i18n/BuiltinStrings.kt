/*
 * Supplies fixed, compiled-in English, Japanese and Simplified or Traditional Chinese UI strings
 * as a fallback that needs no loaded data. `get` picks one of four immutable maps from the
 * language tag's prefix and returns that map's value for the key. It returns null when the
 * language has no map or the key is absent, which lets `Strings.t` move on to its next fallback.
 * The getters at the end expose each map's key set so the maps can be compared against each other.
 */
package kr.co.selraria.order.core.i18n

/**
 * 빌드 번들 i18n — 캐시와 독립.
 *
 * UI 문자열 다국어 키들을 값으로 보유. ko 는 여기 넣지 않고 en/ja/zh 만 둔다.
 *
 * 조회 우선순위 (Strings.t):
 *   1) 캐시 DB 번역
 *   2) BuiltinStrings — 캐시에 없는 키만 번들 폴백 ← 이 파일
 *   3) ko 캐시값 → 4) 키 자체
 * 캐시가 2)보다 먼저라 캐시 값이 항상 이기고, 번들은 캐시 값이 없는 키에만 쓰인다.
 */
object BuiltinStrings {

    /**
     * The four maps share the same 26 keys, and each key carries the same placeholder kinds (`%s`
     * or `%d`) in every language. Callers therefore pass the same format arguments whatever the
     * language; `get` returns the raw pattern and leaves formatting to them.
     */
    private val EN = mapOf(
        "kiosk.ui23.backToList" to "List",
        "kiosk.ui23.brandMenu" to "%s Menu",
        "kiosk.ui23.brandClosed" to "Not taking orders right now",
        "kiosk.ui23.brandCount" to "%d items",
        "kiosk.ui23.decrease" to "Decrease",
        "kiosk.ui23.quickAdd" to "Add",
        "kiosk.ui23.adultPickup" to "ID check on delivery · In person",
        "kiosk.ui23.required" to "Required",
        "kiosk.ui23.optional" to "Optional",
        "kiosk.ui23.maxSelect" to "Up to %d",
        "kiosk.ui23.ageLocked" to "Verify your age to add",
        "kiosk.ui23.added" to "Added to cart",
        "kiosk.ui23.addAmount" to "Add · %s",
        "kiosk.ui23.ageCheck" to "I am 19 or older · ID is checked on delivery",
        "kiosk.ui23.order" to "Order",
        "kiosk.pay.orderSummaryCount" to "Your order (%d)",
        "kiosk.pay.checkoutAmount" to "Pay %s",
        "kiosk.store.backToBrand" to "%s products",
        "kiosk.store.size" to "Size",
        "kiosk.hub.recent" to "Recent",
        "kiosk.cart.decrease" to "Decrease",
        "kiosk.cart.increase" to "Increase",
        "kiosk.inquiry.answerArrived" to "Your inquiry has been answered",
        "kiosk.inquiry.topicAdult" to "ID verification",
        "kiosk.inquiry.answerView" to "View",
        "kiosk.inquiry.answerLater" to "Later",
    )

    /**
     * Placeholder position varies by language. For example, `"%s を支払う"` puts the amount first,
     * while the English entry puts it last. Each pattern has at most one placeholder, so plain
     * positional formatting still lines up.
     */
    private val JA = mapOf(
        "kiosk.ui23.backToList" to "一覧",
        "kiosk.ui23.brandMenu" to "%s メニュー",
        "kiosk.ui23.brandClosed" to "ただいま注文を受け付けていません",
        "kiosk.ui23.brandCount" to "商品%d点",
        "kiosk.ui23.decrease" to "減らす",
        "kiosk.ui23.quickAdd" to "追加",
        "kiosk.ui23.adultPickup" to "お受け取り時に身分証確認・対面でお渡し",
        "kiosk.ui23.required" to "必須",
        "kiosk.ui23.optional" to "任意",
        "kiosk.ui23.maxSelect" to "最大%d個",
        "kiosk.ui23.ageLocked" to "年齢確認後に追加できます",
        "kiosk.ui23.added" to "カートに追加しました",
        "kiosk.ui23.addAmount" to "追加 · %s",
        "kiosk.ui23.ageCheck" to "満19歳以上です・お受け取り時に身分証を確認します",
        "kiosk.ui23.order" to "注文する",
        "kiosk.pay.orderSummaryCount" to "ご注文内容 %d件",
        "kiosk.pay.checkoutAmount" to "%s を支払う",
        "kiosk.store.backToBrand" to "%sの商品一覧",
        "kiosk.store.size" to "サイズ",
        "kiosk.hub.recent" to "最近の利用",
        "kiosk.cart.decrease" to "減らす",
        "kiosk.cart.increase" to "増やす",
        "kiosk.inquiry.answerArrived" to "お問い合わせへの回答が届きました",
        "kiosk.inquiry.topicAdult" to "年齢確認について",
        "kiosk.inquiry.answerView" to "確認する",
        "kiosk.inquiry.answerLater" to "後で",
    )

    // 번체정자(Traditional Chinese) — TW/HK/MO 또는 zh-Hant.
    private val ZH_TW = mapOf(
        "kiosk.ui23.backToList" to "列表",
        "kiosk.ui23.brandMenu" to "%s 菜單",
        "kiosk.ui23.brandClosed" to "目前暫停接單",
        "kiosk.ui23.brandCount" to "%d件商品",
        "kiosk.ui23.decrease" to "減少",
        "kiosk.ui23.quickAdd" to "加入",
        "kiosk.ui23.adultPickup" to "取貨時核對身分證 · 當面取貨",
        "kiosk.ui23.required" to "必選",
        "kiosk.ui23.optional" to "可選",
        "kiosk.ui23.maxSelect" to "最多選%d個",
        "kiosk.ui23.ageLocked" to "年齡驗證後即可加入",
        "kiosk.ui23.added" to "已加入購物車",
        "kiosk.ui23.addAmount" to "加入購物車 · %s",
        "kiosk.ui23.ageCheck" to "本人已滿19歲 · 取貨時將核對身分證",
        "kiosk.ui23.order" to "訂購",
        "kiosk.pay.orderSummaryCount" to "訂單明細 %d項",
        "kiosk.pay.checkoutAmount" to "付款 %s",
        "kiosk.store.backToBrand" to "%s 商品列表",
        "kiosk.store.size" to "尺寸",
        "kiosk.hub.recent" to "最近使用",
        "kiosk.cart.decrease" to "減少",
        "kiosk.cart.increase" to "增加",
        "kiosk.inquiry.answerArrived" to "您的諮詢已有回覆",
        "kiosk.inquiry.topicAdult" to "成人認證諮詢",
        "kiosk.inquiry.answerView" to "查看",
        "kiosk.inquiry.answerLater" to "稍後",
    )

    // 간체(Simplified Chinese) — 기본 zh.
    private val ZH_CN = mapOf(
        "kiosk.ui23.backToList" to "列表",
        "kiosk.ui23.brandMenu" to "%s 菜单",
        "kiosk.ui23.brandClosed" to "目前暂停接单",
        "kiosk.ui23.brandCount" to "%d件商品",
        "kiosk.ui23.decrease" to "减少",
        "kiosk.ui23.quickAdd" to "加入",
        "kiosk.ui23.adultPickup" to "收货时查验身份证 · 当面签收",
        "kiosk.ui23.required" to "必选",
        "kiosk.ui23.optional" to "可选",
        "kiosk.ui23.maxSelect" to "最多选%d个",
        "kiosk.ui23.ageLocked" to "年龄验证后即可加入",
        "kiosk.ui23.added" to "已加入购物车",
        "kiosk.ui23.addAmount" to "加入购物车 · %s",
        "kiosk.ui23.ageCheck" to "本人已满19周岁 · 收货时将查验身份证",
        "kiosk.ui23.order" to "下单",
        "kiosk.pay.orderSummaryCount" to "订单明细 %d项",
        "kiosk.pay.checkoutAmount" to "支付 %s",
        "kiosk.store.backToBrand" to "%s 商品列表",
        "kiosk.store.size" to "尺码",
        "kiosk.hub.recent" to "最近使用",
        "kiosk.cart.decrease" to "减少",
        "kiosk.cart.increase" to "增加",
        "kiosk.inquiry.answerArrived" to "您的咨询已有回复",
        "kiosk.inquiry.topicAdult" to "成人认证咨询",
        "kiosk.inquiry.answerView" to "查看",
        "kiosk.inquiry.answerLater" to "稍后",
    )

    // BCP47 중국어를 번체 지역(TW/HK/MO) 또는 zh-Hant 으로 판정 — 나머지 zh 는 전부 간체.
    internal fun isTraditionalZh(lang: String): Boolean {
        // `lowercase()` uses the root locale, so `"zh-TW"`, `"zh-tw"` and `"ZH-Hant"` all
        // normalise the same way before the substring tests.
        val l = lang.lowercase()
        // The checks are substring matches, not tag-segment parsing, so separators do not matter.
        // For example, `"zh_HK"` and `"zh-Hant"` give true, while `"zh"` and `"zh-CN"` give false
        // and fall through to Simplified.
        return l.startsWith("zh") && (l.contains("tw") || l.contains("hk") || l.contains("mo") || l.contains("hant"))
    }

    /**
     * Matching is by prefix and ignores case, so `"en-US"` and `"EN"` both select the English map.
     * The three prefixes cannot overlap, so branch order does not change the result. A missing key
     * in the chosen map also yields null.
     */
    fun get(key: String, lang: String): String? = when {
        lang.startsWith("en", ignoreCase = true) -> EN[key]
        lang.startsWith("ja", ignoreCase = true) -> JA[key]
        // For Chinese, Traditional is chosen only when a region or script marker is found; plain
        // `"zh"` or any other region gets Simplified.
        lang.startsWith("zh", ignoreCase = true) ->
            if (isTraditionalZh(lang)) ZH_TW[key] else ZH_CN[key]
        else -> null // ko 등 그 외 언어는 번들 없음
    }

    // ── 정합성 점검용 ──────────────────────────────────
    // 언어별 키 집합 — 맵 사이의 키 누락을 비교해 찾는 데 쓴다.
    internal val enKeys: Set<String> get() = EN.keys
    /**
     * Each getter returns the key set of one map. Subtracting one set from another lists the keys
     * that exist in only one language; for example, `enKeys - zhTwKeys` is currently empty.
     */
    internal val jaKeys: Set<String> get() = JA.keys
    internal val zhCnKeys: Set<String> get() = ZH_CN.keys
    /**
     * Both Chinese variants are exposed separately because `get` never falls back from one to the
     * other. A key missing from `ZH_TW` returns null even if `ZH_CN` has it.
     */
    internal val zhTwKeys: Set<String> get() = ZH_TW.keys
}
