package kr.co.selraria.order.feature.agent

/** 대기 중인 취소 건수와 방치된 취소 건수. */
data class PendingCancelCounts(val pending: Int, val stranded: Int)
