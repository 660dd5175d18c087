/*
 * Serializable record with two integer counts, received and stored, for kotlinx.serialization.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ActivityEventAck(
  val received: Int,
  val stored: Int,
)
