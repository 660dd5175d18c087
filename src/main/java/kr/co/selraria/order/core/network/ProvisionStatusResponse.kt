package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 기기 등록 상태 응답. 등록되었으면 registered=true. */
@Serializable
data class ProvisionStatusResponse(
    val registered: Boolean,
)
