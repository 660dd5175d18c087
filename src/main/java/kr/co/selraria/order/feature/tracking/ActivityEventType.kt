package kr.co.selraria.order.feature.tracking

/**
 * 서버 고정 어휘 enum — 사전 정의, 런타임 명명 금지.
 * wire = 서버가 받는 이벤트명.
 */
enum class ActivityEventType(val wire: String) {
    // 세션·상품·장바구니
    SESSION_START("session_start"),
    /**
     * Constants can be renamed freely, but the server receives the wire strings, so changing a
     * wire value changes the event name it gets.
     */
    PRODUCT_VIEW("product_view"),
    CART_ADD("cart_add"),
    CART_QTY_CHANGE("cart_qty_change"),
    CART_REMOVE("cart_remove"),
    CART_BLOCKED_BUNDLE("cart_blocked_bundle"),
    CART_EXPIRED("cart_expired"),
    CART_CHECKOUT("cart_checkout"),
    SESSION_END("session_end"),
    // 화면·탭·검색·결제 단계 등
    SCREEN_VIEW("screen_view"),
    MENU_TAP("menu_tap"),
    CATEGORY_TAP("category_tap"),
    SEARCH("search"),
    SEARCH_PICK("search_pick"),
    CHECKOUT_STEP("checkout_step"),
    LANGUAGE_CHANGE("language_change"),
    IDLE_WAKE("idle_wake"),
    COMING_SOON_TAP("coming_soon_tap"),
}
