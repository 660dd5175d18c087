package kr.co.selraria.order.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 엔티티별 동기화 커서. 마지막 서버 시각과 버전을 저장한다. lastVersion 의 기본값은 null.
 */
@Entity(tableName = "sync_state")
data class SyncState(
    @PrimaryKey val entityType: String,
    @ColumnInfo(name = "serverTime") val lastServerTime: String?,
    @ColumnInfo(name = "version") val lastVersion: Long? = null,
)
