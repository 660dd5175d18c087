/*
 * Maps the sync cache port onto the Room DAO. Cursor reads and version saves pass straight
 * through. Snapshot and diff writes first turn each (entityId, rawJson) pair into a CachedEntity
 * of the given type, then hand the rows, tombstone ids and serverTime to the DAO in one call.
 */
package kr.co.selraria.order.core.sync

import kr.co.selraria.order.core.cache.CacheDao
import kr.co.selraria.order.core.cache.CachedEntity

/**
 * [SyncCachePort]의 Room 구현 — [CacheDao]의 (entityType, serverTime/version) 커서 쿼리와
 * replaceAll/applyDiff 스왑을 위임.
 */
class RoomSyncCache(private val dao: CacheDao) : SyncCachePort {
    override suspend fun lastServerTime(entityType: String): String? =
        dao.lastServerTime(entityType)

    override suspend fun lastVersion(entityType: String): Long? =
        dao.lastVersion(entityType)

    override suspend fun saveVersion(entityType: String, version: Long) =
        dao.saveVersion(entityType, version)

    override suspend fun replaceAll(
        entityType: String,
        rows: List<Pair<String, String>>,
        serverTime: String,
    ) = dao.replaceAll(entityType, rows.toEntities(entityType), serverTime)

    override suspend fun applyDiff(
        entityType: String,
        rows: List<Pair<String, String>>,
        tombstoneIds: List<String>,
        serverTime: String,
    ) = dao.applyDiff(entityType, rows.toEntities(entityType), tombstoneIds, serverTime)

    /**
     * updatedAt is local wall-clock time read once per row, so rows in one batch may differ by a
     * few milliseconds, and it is unrelated to the server's serverTime.
     */
    private fun List<Pair<String, String>>.toEntities(entityType: String): List<CachedEntity> =
        map { (entityId, rawJson) ->
            CachedEntity(
                entityType = entityType,
                entityId = entityId,
                json = rawJson,
                updatedAt = System.currentTimeMillis(),
            )
        }
}
