package kr.co.selraria.order.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 재전송 대기 주문 한 건. orderRequestJson 은 주문 요청 본문, attempts 는 전송 시도 횟수.
 */
@Entity(tableName = "pending_order")
data class PendingOrder(
    @PrimaryKey val trid: String,
    val orderRequestJson: String,
    val createdAt: Long,
    val attempts: Int,
    val sent: Boolean = false,
)
