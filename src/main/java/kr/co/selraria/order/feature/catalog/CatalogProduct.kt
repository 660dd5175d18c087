package kr.co.selraria.order.feature.catalog

/**
 * 표시용 상품.
 * i18n 은 로케일별 맵으로 받아 표시 시 현재 로케일→"ko"→id 순으로 푼다.
 */
data class CatalogProduct(
    val id: String,
    val storeId: String,
    val nameI18n: Map<String, String>,
    val sellPrice: Long,
    val originalPrice: Long?,
    val imageUrl: String?,
    val categoryL1Id: String?,
    val categoryL2Id: String?,
    val shortDescriptionI18n: Map<String, String>,
    /** 판매 유형 코드 목록. */
    val salesType: List<String>,
    val optionGroups: List<ProductOptionGroup>,
    val taxType: String,
    val displayOrder: Int,
    val status: String? = null,
    /** 재고값. equality에도 포함된다. */
    val currentStock: Int? = null,
    /** 성인전용 플래그. */
    val adultOnly: Boolean = false,
    /** 설명 로케일 맵. */
    val descriptionI18n: Map<String, String> = emptyMap(),
) {
    /**
     * Falls back from lang to "ko" to id, so a value is always returned; for example, name("en")
     * with only a "ko" entry returns that entry.
     */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"] ?: id
}
