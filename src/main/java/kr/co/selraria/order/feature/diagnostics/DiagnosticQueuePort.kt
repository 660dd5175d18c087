/*
 * Persists JSON diagnostic payloads with an id and creation time; reads limited batches, deletes
 * chosen ids, or trims the oldest entries.
 */
package kr.co.selraria.order.feature.diagnostics

/** 진단 이벤트 순환 버퍼 저장소 경계. */
interface DiagnosticQueuePort {
    suspend fun save(id: String, payloadJson: String, createdAt: Long)
    suspend fun count(): Int
    suspend fun take(limit: Int): List<Pair<String, String>>
    suspend fun delete(ids: List<String>)
    suspend fun dropOldest(count: Int)
}
