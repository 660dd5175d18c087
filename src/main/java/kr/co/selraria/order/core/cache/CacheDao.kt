/*
 * Room DAO for the local cache and its outbox queues. Full snapshots go through replaceAll and
 * incremental updates through applyDiff. Both record the server time in sync_state, and
 * lastServerTime reads it back. Pending orders, acks, cancels, events and diagnostic events are
 * saved with REPLACE, read oldest createdAt first, and deleted by key once done. Orders, acks and
 * cancels also count retries in attempts.
 */
package kr.co.selraria.order.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CacheDao {
    /** 전체 교체. 단일 트랜잭션 → 중간 상태 관찰 방지. */
    @Transaction
    suspend fun replaceAll(entityType: String, rows: List<CachedEntity>, serverTime: String) {
        // Deleting before inserting removes entities missing from the new snapshot, which
        // upserting alone would leave behind.
        deleteAll(entityType)
        upsertAll(rows)
        // The sync state is written in the same transaction, so the stored server time never gets
        // ahead of the rows it describes.
        saveState(SyncState(entityType, serverTime))
    }

    /**
     * Only rows of the given entityType are removed; other cached types stay.
     */
    @Query("DELETE FROM cached_entity WHERE entityType = :entityType")
    suspend fun deleteAll(entityType: String)

    /** 증분 적용 (변경분 + 삭제목록). */
    @Transaction
    suspend fun applyDiff(
        entityType: String,
        rows: List<CachedEntity>,
        tombstoneIds: List<String>,
        serverTime: String,
    ) {
        // Empty lists are skipped, but the server time below is still saved, so a sync with no
        // changes still moves the stored point forward.
        if (rows.isNotEmpty()) upsertAll(rows)
        // Deletes run after upserts, so an id that is both changed and tombstoned in the same diff
        // ends up deleted.
        if (tombstoneIds.isNotEmpty()) deleteByIds(entityType, tombstoneIds)
        saveState(SyncState(entityType, serverTime))
    }

    /**
     * REPLACE on the (entityType, entityId) key overwrites an existing row with the new json and
     * updatedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CachedEntity>)

    /**
     * Scoped by entityType, so equal ids under other types are kept.
     */
    @Query("DELETE FROM cached_entity WHERE entityType = :entityType AND entityId IN (:ids)")
    suspend fun deleteByIds(entityType: String, ids: List<String>)

    @Query("SELECT * FROM cached_entity WHERE entityType = :entityType")
    suspend fun findAll(entityType: String): List<CachedEntity>

    /**
     * Null when the type has no sync_state row yet.
     */
    @Query("SELECT serverTime FROM sync_state WHERE entityType = :entityType")
    suspend fun lastServerTime(entityType: String): String?

    @Query("SELECT version FROM sync_state WHERE entityType = :entityType")
    suspend fun lastVersion(entityType: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveState(state: SyncState)

    /**
     * Upsert that touches only version: a new row gets an empty serverTime, and an existing row
     * keeps its serverTime.
     */
    @Query(
        "INSERT INTO sync_state (entityType, serverTime, version) VALUES (:entityType, '', :version) " +
            "ON CONFLICT(entityType) DO UPDATE SET version = :version",
    )
    suspend fun saveVersion(entityType: String, version: Long)

    // ---- pending_order ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePendingOrder(order: PendingOrder)

    /**
     * Only unsent orders, oldest first; rows with sent set stay in the table but are skipped here
     * and in both counts.
     */
    @Query("SELECT * FROM pending_order WHERE sent = 0 ORDER BY createdAt")
    suspend fun pendingOrders(): List<PendingOrder>

    @Query("DELETE FROM pending_order WHERE trid = :trid")
    suspend fun deletePendingOrder(trid: String)

    /**
     * The increment runs in SQL, so there is no read-modify-write; an unknown trid updates
     * nothing.
     */
    @Query("UPDATE pending_order SET attempts = attempts + 1 WHERE trid = :trid")
    suspend fun bumpPendingAttempts(trid: String)

    /** 아직 전송되지 않은 주문 개수. */
    @Query("SELECT COUNT(*) FROM pending_order WHERE sent = 0")
    suspend fun pendingOrderCount(): Int

    /** 재시도 횟수가 threshold 이상인 미전송 주문 개수. */
    @Query("SELECT COUNT(*) FROM pending_order WHERE sent = 0 AND attempts >= :threshold")
    suspend fun strandedOrderCount(threshold: Int): Int

    // ---- pending_ack ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePendingAck(row: PendingAck)

    /**
     * Unlike pending_order there is no sent flag: every stored ack is returned until
     * deletePendingAck removes it.
     */
    @Query("SELECT * FROM pending_ack ORDER BY createdAt")
    suspend fun pendingAcks(): List<PendingAck>

    @Query("DELETE FROM pending_ack WHERE commandId = :commandId")
    suspend fun deletePendingAck(commandId: String)

    @Query("UPDATE pending_ack SET attempts = attempts + 1 WHERE commandId = :commandId")
    suspend fun bumpPendingAck(commandId: String)

    // ---- pending_cancel ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePendingCancel(row: PendingCancel)

    /**
     * Rows whose attempts have reached the stranded cap are returned too.
     */
    @Query("SELECT * FROM pending_cancel ORDER BY createdAt")
    suspend fun pendingCancels(): List<PendingCancel>

    @Query("DELETE FROM pending_cancel WHERE trid = :trid")
    suspend fun deletePendingCancel(trid: String)

    @Query("UPDATE pending_cancel SET attempts = attempts + 1 WHERE trid = :trid")
    suspend fun bumpPendingCancel(trid: String)

    /** attempts를 cap으로 올려 해당 항목을 stranded로 표시한다. */
    @Query("UPDATE pending_cancel SET attempts = :cap WHERE trid = :trid")
    suspend fun strandPendingCancel(trid: String, cap: Int)

    /** 아직 확정되지 않은 취소 요청 개수. */
    @Query("SELECT COUNT(*) FROM pending_cancel")
    suspend fun pendingCancelCount(): Int

    /** 재시도 횟수가 threshold 이상인 stranded 항목 개수. */
    @Query("SELECT COUNT(*) FROM pending_cancel WHERE attempts >= :threshold")
    suspend fun strandedCancelCount(threshold: Int): Int

    /** 아직 전송되지 않은 운영 이벤트 개수. */
    @Query("SELECT COUNT(*) FROM pending_event")
    suspend fun pendingEventCount(): Int

    // ---- pending_event ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePendingEvent(event: PendingEvent)

    /**
     * Oldest createdAt first, at most limit rows; a limit of 0 returns none.
     */
    @Query("SELECT * FROM pending_event ORDER BY createdAt LIMIT :limit")
    suspend fun pendingEvents(limit: Int): List<PendingEvent>

    /** id 오름차순으로 가장 앞선 count개 이벤트를 삭제한다. */
    @Query(
        "DELETE FROM pending_event WHERE id IN (" +
            "SELECT id FROM pending_event ORDER BY id LIMIT :count" +
            ")",
    )
    /**
     * Orders by the string id, not by createdAt as pendingEvents does; with count 3 the three
     * smallest ids are deleted.
     */
    suspend fun dropOldestEvents(count: Int)

    /**
     * Ids that are not in the table are ignored.
     */
    @Query("DELETE FROM pending_event WHERE id IN (:ids)")
    suspend fun deletePendingEvents(ids: List<String>)

    // ---- diagnostic_event ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveDiagnosticEvent(event: DiagnosticEventEntity)

    /**
     * Same capped, oldest-first batch read as pendingEvents.
     */
    @Query("SELECT * FROM diagnostic_event ORDER BY createdAt LIMIT :limit")
    suspend fun diagnosticEvents(limit: Int): List<DiagnosticEventEntity>

    @Query("SELECT COUNT(*) FROM diagnostic_event")
    suspend fun diagnosticEventCount(): Int

    @Query("DELETE FROM diagnostic_event WHERE id IN (:ids)")
    suspend fun deleteDiagnosticEvents(ids: List<String>)

    /**
     * Like dropOldestEvents, this orders by string id: ids "a", "b", "c" with count 2 leave only
     * "c".
     */
    @Query(
        "DELETE FROM diagnostic_event WHERE id IN (" +
            "SELECT id FROM diagnostic_event ORDER BY id LIMIT :count" +
            ")",
    )
    suspend fun dropOldestDiagnosticEvents(count: Int)
}
