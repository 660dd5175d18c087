package kr.co.selraria.order.core.sync

/**
 * 동기화 델타가 적용되는 로컬 캐시 포트.
 */
interface SyncCachePort {
    /**
     * Both cursors are looked up per entityType. A null result means the cache has no value to
     * resume from.
     */
    suspend fun lastServerTime(entityType: String): String?

    suspend fun lastVersion(entityType: String): Long?

    suspend fun saveVersion(entityType: String, version: Long)

    /**
     * 전체 스냅샷 스왑. `rows`는 `Pair<entityId, rawJson>` 목록.
     */
    suspend fun replaceAll(entityType: String, rows: List<Pair<String, String>>, serverTime: String)

    /** 증분 머지 — 변경 행 upsert와 tombstone 삭제를 함께 적용. */
    suspend fun applyDiff(
        entityType: String,
        rows: List<Pair<String, String>>,
        tombstoneIds: List<String>,
        serverTime: String,
    )
}
