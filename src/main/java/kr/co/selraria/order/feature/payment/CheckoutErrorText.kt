package kr.co.selraria.order.feature.payment

// 에러 본문 — 메시지 키와 대체(fallback) 텍스트.
data class CheckoutErrorText(val key: String, val fallback: String)
