package kr.co.selraria.order.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 주문취소 확정 트랙: 아직 확정되지 않은 취소 요청을 DB에 적재해
 * 재시도 횟수와 함께 추적한다.
 */
@Entity(tableName = "pending_cancel")
data class PendingCancel(
    @PrimaryKey val trid: String,
    val orderId: String,
    val requestJson: String,
    val createdAt: Long,
    val attempts: Int,
)
