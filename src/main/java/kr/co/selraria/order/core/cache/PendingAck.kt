package kr.co.selraria.order.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 아웃박스: 확정되지 않은 명령 ack (재시작에 살아남아야 하므로 DB에). */
@Entity(tableName = "pending_ack")
data class PendingAck(
    @PrimaryKey val commandId: String,
    val status: String,
    val resultMessage: String?,
    val createdAt: Long,
    val attempts: Int,
)
