package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * 행동 이벤트 한 건. 큐에 JSON 으로 저장했다가 그대로 배치로 보낸다.
 * storeId·productId·quantity·detail 은 이벤트에 따라 없을 수 있다.
 */
@Serializable
data class ActivityEventDto(
    val id: String,
    val eventType: String,
    val sessionId: String,
    val storeId: String? = null,
    val productId: String? = null,
    val quantity: Int? = null,
    val detail: Map<String, String>? = null,
    val occurredAt: String,
)
