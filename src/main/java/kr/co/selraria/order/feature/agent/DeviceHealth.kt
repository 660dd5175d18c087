package kr.co.selraria.order.feature.agent

/**
 * 기기 헬스 스냅샷.
 *
 * **필드 의미:**
 * - `batteryLevel`
 *   - `isCharging`
 *   - `appVersion`
 * - `screenOn` — 화면 켜짐 여부
 * - `readerConnected` — 리더기 연결 여부
 * - `networkType` — 네트워크 종류 (null = 알 수 없음)
 * - `accessibilityEnabled` — 접근성 서비스 활성 여부
 * - `lockTaskState` — 키오스크 모드 상태
 * - `manufacturer` / `model` / `androidVersion` — 기기 식별
 * - `lastPushReceivedAt` / `lastPushType` — 마지막 수신 push (null = 미수신)
 * - `pendingOrderCount` / `strandedOrderCount` — 미전송 / 막힌 주문 큐 크기
 * - `pendingCancelCount` / `strandedCancelCount` — 동일 (취소)
 * - `ipAddress` — 기기 IP 주소
 * - `wifiSignalStrength` / `wifiSignalMeasuredAt` — Wi-Fi 신호 세기와 관측 시각
 */
data class DeviceHealth(
    val batteryLevel: Int?,
    val isCharging: Boolean?,
    val appVersion: String?,
    val screenOn: Boolean? = null,
    val readerConnected: Boolean? = null,
    val networkType: String? = null,
    val accessibilityEnabled: Boolean? = null,
    val lockTaskState: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val androidVersion: String? = null,
    val ipAddress: String? = null,
    val wifiSignalStrength: Int? = null,
    val wifiSignalMeasuredAt: String? = null,
    val lastPushReceivedAt: String? = null,
    val lastPushType: String? = null,
    val pendingOrderCount: Int? = null,
    val strandedOrderCount: Int? = null,
    val pendingCancelCount: Int? = null,
    val strandedCancelCount: Int? = null,
)
