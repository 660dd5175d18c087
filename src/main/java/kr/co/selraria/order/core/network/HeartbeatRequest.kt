package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Heartbeat payload describing the device state; every field is optional.
 */
@Serializable
data class HeartbeatRequest(
    val batteryLevel: Int? = null,
    val isCharging: Boolean? = null,
    val appVersion: String? = null,
    val screenOn: Boolean? = null,
    val readerConnected: Boolean? = null,
    val networkType: String? = null,
    val accessibilityEnabled: Boolean? = null,
    val lockTaskState: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val androidVersion: String? = null,
    val currentIpAddress: String? = null,
    val wifiSignalStrength: Int? = null,
    val wifiSignalMeasuredAt: String? = null,
    val lastPushReceivedAt: String? = null,
    val lastPushType: String? = null,
    val pendingOrderCount: Int? = null,
    val strandedOrderCount: Int? = null,
    val pendingCancelCount: Int? = null,
    val strandedCancelCount: Int? = null,
)
