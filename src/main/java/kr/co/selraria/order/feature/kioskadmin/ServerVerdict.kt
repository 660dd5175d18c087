package kr.co.selraria.order.feature.kioskadmin

/** 서버에 물었을 때의 한 번의 시도 결과. */
data class ServerVerdict(val success: Boolean, val lockedUntil: String?)
