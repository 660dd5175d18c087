package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 주문 준비 응답. */
@Serializable
data class PrepareResponse(
    val trid: String,
    val amount: Long,
    val deliveryFee: Long = 0,
    val discountAmount: Long = 0,
    val eta: DeliveryEta? = null,
    val serverTime: String,
)
