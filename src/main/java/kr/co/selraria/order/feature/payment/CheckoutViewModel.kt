package kr.co.selraria.order.feature.payment

// pickupPolicy 와 무관하게 항상 배달로 주문한다.
fun orderMethodFor(@Suppress("UNUSED_PARAMETER") pickupPolicy: String): String = "delivery"
