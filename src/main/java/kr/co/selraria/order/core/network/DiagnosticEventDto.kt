/*
 * Holds one diagnostic event as a serializable record: a required id, time and kind, plus optional
 * device, Wi-Fi, request-timing and app-state readings.
 */
package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/**
 * Every field but id, occurredAt and kind defaults to null, so callers set only the readings an
 * event has, and decoding accepts input that lacks those keys.
 */
@Serializable
data class DiagnosticEventDto(
    val id: String,
    val occurredAt: String,
    val kind: String,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val wifiSignalStrength: Int? = null,
    val wifiSignalMeasuredAt: String? = null,
    val wifiConnected: Boolean? = null,
    val internetValidated: Boolean? = null,
    val requestKind: String? = null,
    val latencyMs: Long? = null,
    val errorType: String? = null,
    val retryCount: Int? = null,
    val screenOn: Boolean? = null,
    val foreground: Boolean? = null,
    val detail: String? = null,
)
