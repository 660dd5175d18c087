package kr.co.selraria.order.feature.catalog

/** 매장별로 묶은 카탈로그 목록의 그룹 키. */
object CatalogStoreGroup {
    /** 매장을 알 수 없는 상품들을 모은 그룹의 키. 실제 매장 id 와 겹치지 않는다. */
    const val ORPHAN_STORE_KEY = "__orphan_store__"
}
