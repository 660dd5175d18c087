package kr.co.selraria.order.core.fcm

/**
 * 푸시가 화면 쪽 재조회를 부르는 훅. 뷰모델이 살아 있는 동안 채우고 onCleared 에서 null 로 되돌린다.
 * 비어 있으면 해당 푸시는 재조회 없이 지나간다.
 */
object ContentRefreshHolder {
    /** 전체 동기화 + 재조회 (`type: content`). */
    @Volatile var refresh: (suspend () -> Unit)? = null

    /** 주문 목록 재조회 (`type: order_status_changed`). */
    @Volatile var reloadOrders: (suspend () -> Unit)? = null

    /** 문의 목록 재조회 (`type: inquiry_answered`). */
    @Volatile var reloadInquiries: (suspend () -> Unit)? = null

    /** 동기화 푸시 뒤 카탈로그를 캐시에서 다시 읽기. */
    @Volatile var reloadCatalog: (suspend () -> Unit)? = null
}
