package kr.co.selraria.order.feature.search

/**
 * 음성 전용 인덱스 준비의 순수 규칙 — 음성 입력에서는 성인 상품을 후보 풀에서 뺀다.
 */
object VoiceAdultRule {

    /**
     * 음성 후보 풀. [adultGoodsIds]에 든 상품과 [SearchMatcher.isAdultGoodsItem]이 성인 상품으로 보는 항목을 제외한다.
     */
    fun voiceIndex(index: List<SearchItem>, adultGoodsIds: Set<String>): List<SearchItem> =
        index.filter { it.id !in adultGoodsIds && !SearchMatcher.isAdultGoodsItem(it) }

    /** 인덱스 선택 — 음성 입력이면 [voiceIndex], 아니면 [index]. */
    fun indexFor(viaVoice: Boolean, index: List<SearchItem>, voiceIndex: List<SearchItem>): List<SearchItem> =
        if (viaVoice) voiceIndex else index
}
