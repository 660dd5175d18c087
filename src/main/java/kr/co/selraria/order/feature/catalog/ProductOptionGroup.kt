package kr.co.selraria.order.feature.catalog

/**
 * 상품 옵션 그룹(예: 용량·맛). 필수 여부와 최소/최대 선택 개수는 서버 값을 그대로 담고,
 * 실제 선택 규칙은 [Ui23Rules] 가 판정한다.
 */
data class ProductOptionGroup(
    val groupId: String,
    val nameI18n: Map<String, String>,
    val isRequired: Boolean,
    val minSelect: Int,
    val maxSelect: Int,
    val options: List<ProductOption>,
) {
    /** 현재 로케일 → "ko" → groupId 순으로 이름을 푼다. */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"] ?: groupId
}

/** 옵션 그룹 안의 선택지 하나. [price] 는 본품 가격에 더해지는 추가 금액. */
data class ProductOption(
    val optionId: String,
    val nameI18n: Map<String, String>,
    val price: Long,
) {
    /** 현재 로케일 → "ko" → optionId 순으로 이름을 푼다. */
    fun name(lang: String): String = nameI18n[lang] ?: nameI18n["ko"] ?: optionId
}
