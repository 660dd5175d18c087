package kr.co.selraria.order.feature.agent

/** 에이전트가 호출하는 디바이스 제어(읽기+액션). 에이전트는 안드로이드 비의존. */
interface DeviceControlPort {
    /** 배터리 잔량 0~100. 읽기 불가면 null. */
    fun batteryLevel(): Int?

    /** 충전 중이면 true. 판정 불가면 null. */
    fun isCharging(): Boolean?

    /** 설치된 앱 버전명(versionName). */
    fun appVersion(): String

    /** 설치 버전 코드(versionCode). 자동업데이트 숫자 버전 비교용. 측정 불가 null. */
    fun appVersionCode(): Int? = null

    /** 원격 전원종료를 받을 수 있는가. */
    fun canReboot(): Boolean

    /** 기기 전원종료 요청. false = 거부/권한 없음. */
    fun reboot(): Boolean

    /**
     * 검증형 전원 종료. 기본 구현은 reboot() 요청이 받아들여지면 RequestedOnly(요청만 됨),
     * 아니면 Failed를 돌려준다.
     */
    suspend fun rebootVerified(): RebootOutcome =
        if (reboot()) RebootOutcome.RequestedOnly else RebootOutcome.Failed("unsupported_or_failed")

    /** 화면 켜짐 여부(진단용). 읽기 불가면 null. */
    fun screenOn(): Boolean? = null

    /** 리더기 USB 인식 여부(진단용). 측정 불가 null. */
    fun readerConnected(): Boolean? = null

    /** 기기 식별 메타(제조사/모델/안드로이드버전, 진단용). 측정 불가 null. */
    fun manufacturer(): String? = null
    /**
     * Implementations without device access keep null, meaning "unmeasurable". The Android version
     * truncates the model to 50 characters.
     */
    fun model(): String? = null
    /**
     * The Android implementation cuts the release string to 20 characters. Null means the value
     * could not be read.
     */
    fun androidVersion(): String? = null

    /** 현재 디바이스 IPv4 주소(진단용). 측정 불가 null. */
    fun ipAddress(): String? = null

    /** 현재 Wi-Fi 링크 RSSI dBm(진단용). 측정 불가 null. */
    fun wifiRssi(): Int? = null

    /** 기본 네트워크 전송 수단(wifi/cellular/ethernet/other/none, 진단용). 측정 불가 null. */
    fun networkType(): String? = null

    /** 접근성 서비스 활성 여부(읽기 전용, 진단용). 측정 불가 null. */
    fun accessibilityEnabled(): Boolean? = null

    /** 비활성 시 접근성 서비스 재활성화 시도. 측정 불가 null. */
    fun ensureAccessibility(): Boolean? = null

    /** Lock Task 상태("none"/"locked"/"pinned", 진단용). 측정 불가 null. */
    fun lockTaskState(): String? = null

    /** 마지막 FCM 푸시 수신 시각(ISO-8601) · 종류(진단용). 기록 없음 = null. */
    fun lastPushReceivedAt(): String? = null

    /**
     * This is the type of the same last FCM receipt as lastPushReceivedAt. It is null when nothing
     * has been logged, and implementations may read it separately from the timestamp.
     */
    fun lastPushType(): String? = null

    /** 미처리 주문 건수(진단용). 집계 불가·수신기 부재 시 null. */
    suspend fun pendingOrderCounts(): PendingOrderCounts? = null

    /** 미처리 취소 건수(진단용). 집계 불가·수신기 부재 시 null. */
    suspend fun pendingCancelCounts(): PendingCancelCounts? = null

    /** 원격 앱 재시작. 런처 인텐트로 앱을 다시 띄운다. */
    fun restartApp(): Boolean

    /** 앱 재시작 가능 여부. */
    fun canRestartApp(): Boolean = true

    /** 백그라운드에서 앱을 띄울 수 있는지(진단용). */
    fun canBringUpInBackground(): Boolean = false

    /** 원격 캐시 정리. 앱 샌드박스 내 cache 디렉터리를 삭제한다. 실패 시 false. */
    fun clearCache(): Boolean
}
