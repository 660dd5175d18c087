package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * 주문 생성 요청 본문.
 *
 * `storeId` / `orderMethod` / `idempotencyKey` / `items` 외의 필드는 선택값이며 기본값은 null.
 */
@Serializable
data class CreateOrderRequest(
    val storeId: String,
    val orderMethod: String,
    val idempotencyKey: String,
    val items: List<OrderItemInput>,
    val vanTrid: String? = null,
    val vanRawRequest: String? = null,
    val vanRawResponse: String? = null,
    val guestPhone: String? = null,
    val guestPhoneKind: String? = null,
    val privacyConsentVersion: String? = null,
    val cutleryRequested: Boolean? = null,
)
