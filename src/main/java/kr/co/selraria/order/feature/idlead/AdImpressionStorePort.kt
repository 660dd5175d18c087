package kr.co.selraria.order.feature.idlead

/** 광고별 노출 집계의 저장 포트. */
interface AdImpressionStorePort {
    /**
     * save receives every tally at once, not a single ad's entry.
     */
    fun load(): Map<String, AdImpressionTally>
    fun save(all: Map<String, AdImpressionTally>)
}
