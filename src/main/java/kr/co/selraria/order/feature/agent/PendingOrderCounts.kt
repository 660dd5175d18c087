package kr.co.selraria.order.feature.agent

/** 대기 중인 주문 건수와 방치된 주문 건수. */
data class PendingOrderCounts(val pending: Int, val stranded: Int)
