package kr.co.selraria.order.feature.catalog

/** 상품 상세에 보일 고객용 설명 문구. */
internal object ProductDescriptionText {
    /** 현재 언어 → "ko" 순의 상세 설명. 없거나 비어 있으면 null. */
    fun forDetail(product: CatalogProduct, lang: String): String? =
        (product.descriptionI18n[lang] ?: product.descriptionI18n["ko"])?.takeIf { it.isNotBlank() }
}
