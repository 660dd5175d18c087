/*
 * Holds the string kind values attached to diagnostic events and requests, covering app start,
 * request failure, heartbeat results, network changes and screen power.
 */
package kr.co.selraria.order.feature.diagnostics

// 이벤트/요청 kind 상수.
object DiagnosticKind {
    const val APP_STARTED = "app_started"
    const val REQUEST_FAILED = "request_failed"
    const val HEARTBEAT_OK = "heartbeat_ok"
    const val HEARTBEAT_FAILED = "heartbeat_failed"
    const val NETWORK_LOST = "network_lost"
    const val NETWORK_RESTORED = "network_restored"
    const val SCREEN_OFF = "screen_off"
    const val SCREEN_ON = "screen_on"
}
