/*
 * Room database with the cache, sync-state and outbox tables at schema version 7; every query goes
 * through cacheDao().
 */
package kr.co.selraria.order.core.cache

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedEntity::class, SyncState::class, PendingOrder::class,
        PendingAck::class, PendingEvent::class, DiagnosticEventEntity::class, PendingCancel::class,
    ],
    version = 7,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao
}
