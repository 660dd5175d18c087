package kr.co.selraria.order.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 서버 전송 대기 이벤트 큐 한 건.
 */
@Entity(tableName = "pending_event")
data class PendingEvent(
    @PrimaryKey val id: String,
    val payloadJson: String,
    val createdAt: Long,
)
