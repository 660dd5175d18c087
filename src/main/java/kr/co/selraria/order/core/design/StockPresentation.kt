package kr.co.selraria.order.core.design

/**
 * 재고 수량/상태를 사용자가 이해하기 쉬운 표시 규칙으로 변환한다.
 *
 * 규칙:
 * - 6개 이상은 평소처럼 보인다.
 * - 1~5개 남으면 실제 수량을 노출한다.
 * - 0개/품절은 구매 흐름까지 막는다.
 * - 매장이 주문을 받지 않으면 품절과 구분되는 [주문 마감] 상태로 막는다.
 */
object StockPresentation {
    const val LOW_STOCK_THRESHOLD = 5

    /**
     * [status]가 "soldout"이면 품절, [currentStock]은 남은 수량(null=수량 관리 안 함),
     * [storeAcceptingOrders]가 false이면 재고와 무관하게 StoreClosed로 막는다.
     */
    fun of(
        status: String?,
        currentStock: Int?,
        storeAcceptingOrders: Boolean = true,
    ): StockDisplay = when {
        // Checked first, so a closed store shows StoreClosed even when stock is zero or status is
        // soldout.
        !storeAcceptingOrders -> StockDisplay.StoreClosed
        status == "soldout" -> StockDisplay.SoldOut
        // Zero or negative counts mean sold out. A null count means stock is not tracked and ends
        // in Available.
        currentStock != null && currentStock <= 0 -> StockDisplay.SoldOut
        // The threshold is inclusive: 5 left gives Low, 6 left gives Available.
        currentStock != null && currentStock <= LOW_STOCK_THRESHOLD -> StockDisplay.Low
        else -> StockDisplay.Available
    }

    /**
     * UI 배지/안내 문구. 정상 상태(Available)는 항상 null이다.
     * Low일 때만 남은 수량을 포함하므로 [currentStock]을 함께 전달해야 한다.
     *
     * [t]는 (키, fallback) 번역 조회. 기본값은 fallback을 그대로 반환한다.
     */
    fun badgeText(display: StockDisplay, currentStock: Int?, t: (String, String) -> String = { _, f -> f }): String? = when (display) {
        StockDisplay.SoldOut -> t("kiosk.product.soldOut", "품절")
        StockDisplay.StoreClosed -> t("kiosk.food.closed", "주문 마감")
        // Gives null when currentStock is null. A translated template must keep exactly one %d.
        StockDisplay.Low -> currentStock?.let { t("kiosk.product.lowStock", "%d개 남음").format(it) }
        StockDisplay.Available -> null
    }

    /** 구매(담기) 가능 여부. Available과 Low만 가능. */
    fun canAddToCart(display: StockDisplay): Boolean =
        display == StockDisplay.Available || display == StockDisplay.Low

    /**
     * 메뉴판 카드 뱃지.
     * - 품절/주문 마감은 [badgeText] 문구
     * - 수량을 관리하고 남은 수량이 있으면 현지화된 남은 수량
     * - 그 외에는 뱃지 없음
     */
    fun managedBadge(
        display: StockDisplay,
        currentStock: Int?,
        managesStock: Boolean,
        lang: String,
        t: (String, String) -> String = { _, f -> f },
    ): String? = when (display) {
        StockDisplay.SoldOut -> badgeText(display, currentStock, t)
        StockDisplay.StoreClosed -> badgeText(display, currentStock, t)
        StockDisplay.Low, StockDisplay.Available -> when {
            // Low and Available are treated alike here. Any positive managed count is shown, so 12
            // left also gets a badge.
            managesStock && currentStock != null && currentStock > 0 -> remainingText(currentStock, lang)
            else -> null
        }
    }

    /**
     * "남은 수량 N개"의 현지화 문구. 언어 태그로 분기하며,
     * 해당하지 않는 언어는 영문.
     */
    fun remainingText(n: Int, lang: String): String = when {
        lang.startsWith("ko", ignoreCase = true) -> "남은 수량 ${n}개"
        lang.startsWith("ja", ignoreCase = true) -> "残り${n}個"
        // Traditional Chinese must be matched before the plain zh prefix, or zh-TW would get
        // Simplified text.
        lang.equals("zh-TW", ignoreCase = true) || lang.startsWith("zh-Hant", ignoreCase = true) -> "僅剩${n}件"
        lang.startsWith("zh", ignoreCase = true) -> "仅剩${n}件"
        else -> "Only $n left"
    }
}
