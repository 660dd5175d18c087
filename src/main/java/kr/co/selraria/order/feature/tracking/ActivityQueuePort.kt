package kr.co.selraria.order.feature.tracking

/** 로컬 전송 대기열 저장소 — (id, payloadJson) 쌍을 저장·조회·삭제한다. */
interface ActivityQueuePort {
    suspend fun save(id: String, payloadJson: String, createdAt: Long)
    /**
     * Each pair is (id, payloadJson), in the same form given to save; delete takes those ids.
     */
    suspend fun take(limit: Int): List<Pair<String, String>>
    suspend fun delete(ids: List<String>)
    suspend fun count(): Int
    suspend fun dropOldest(count: Int)
}
