package kr.co.selraria.order.feature.hub

/** 브랜드 id 와 주문 접수 가능 여부. */
data class BrandRef(val id: String, val acceptingOrders: Boolean)
