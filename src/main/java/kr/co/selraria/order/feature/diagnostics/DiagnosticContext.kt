package kr.co.selraria.order.feature.diagnostics

/** 진단 로그에 싣는 앱/기기/네트워크/화면 상태 스냅샷. PII를 포함하지 않는다. */
data class DiagnosticContext(
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val wifiSignalStrength: Int? = null,
    val wifiSignalMeasuredAt: String? = null,
    val wifiConnected: Boolean? = null,
    val internetValidated: Boolean? = null,
    val screenOn: Boolean? = null,
    val foreground: Boolean? = null,
)
