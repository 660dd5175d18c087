/*
 * Models one remote command decoded with kotlinx.serialization.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A missing commandParams decodes to null, and present params stay as unparsed JSON.
 */
@Serializable
data class RemoteCommand(
    val id: String,
    val commandType: String,
    val status: String,
    val commandParams: JsonElement? = null
)
