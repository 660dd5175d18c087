package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * 명령 ack 요청.
 *
 * resultMessage는 optional (null 가능).
 */
@Serializable
data class CommandAckRequest(
    val status: String,
    val resultMessage: String? = null,
)
