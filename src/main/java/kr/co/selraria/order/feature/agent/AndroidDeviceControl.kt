package kr.co.selraria.order.feature.agent

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.time.Instant
import kotlin.system.exitProcess
import kr.co.selraria.order.core.fcm.FcmReceiptLog
import kr.co.selraria.order.feature.guard.AppRevive

/** DeviceControlPort의 안드로이드 구현. context로 실제 값/동작을 얻는다. */
class AndroidDeviceControl(
    private val context: Context,
    // 미처리 주문 건수를 읽는 비동기 수신기. 주입하지 않으면 null.
    private val pendingCounts: (suspend () -> PendingOrderCounts?)? = null,
    // 미처리 취소 건수를 읽는 비동기 수신기. 주입하지 않으면 null.
    private val pendingCancelCounts: (suspend () -> PendingCancelCounts?)? = null,
) : DeviceControlPort {
    /**
     * A missing battery service is not an early return; the null goes to batteryPercentOrNull,
     * which decides the final value.
     */
    override fun batteryLevel(): Int? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        return batteryPercentOrNull(bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
    }

    override fun isCharging(): Boolean? {
        // Registering a null receiver for the sticky battery broadcast only reads the last intent
        // and registers nothing, so nothing needs to be unregistered. A null intent means the
        // state could not be read.
        val intent = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return null
        // 0 means running on battery. Any non-zero plug source (AC, USB, wireless) counts as
        // charging, even when the battery is already full.
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        return plugged != 0
    }

    /**
     * Keep this in step with appVersionCode: versionCodeOf("2.3.89") = 2*10000 + 3*100 + 89 =
     * 20389.
     */
    override fun appVersion(): String = "2.3.89"

    // 앱 버전 코드 — 숫자 버전 비교용.
    override fun appVersionCode(): Int? = 20389

    // 화면 켜짐 여부(진단용). POWER 서비스 isInteractive. 읽기 불가면 null.
    override fun screenOn(): Boolean? {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        return pm.isInteractive
    }

    // 리더기 USB 인식 여부(진단용). USB 서비스 미가용/열거 예외 시 null.
    override fun readerConnected(): Boolean? {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        // runCatching turns an enumeration failure into null, so "could not check" stays distinct
        // from "no reader" (false).
        return runCatching {
            usb.deviceList.values.any { it.vendorId == 0x0403 } // FTDI USB 벤더 ID
        }.getOrNull()
    }

    // 기기 식별 메타(진단용). 길이 상한(50/20)으로 절단해 송신한다.
    override fun manufacturer(): String? = Build.MANUFACTURER?.take(50)
    override fun model(): String? = Build.MODEL?.take(50)
    override fun androidVersion(): String? = Build.VERSION.RELEASE?.take(20)

    // 현재 디바이스 IPv4 주소(진단용). ConnectivityManager 활성 네트워크의 링크 주소 중
    // 루프백이 아닌 최초 IPv4 반환. 서비스 미가용/주소 없음/예외 → null.
    override fun ipAddress(): String? = runCatching {
        // Every failure in the chain becomes null through runCatching. A link that has only IPv6
        // or loopback addresses also gives null.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val props = network?.let { cm.getLinkProperties(it) }
        props?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }
            ?.hostAddress
    }.getOrNull()

    // 현재 Wi-Fi 링크 RSSI(진단용). 읽기 불가면 null.
    override fun wifiRssi(): Int? = WifiSignal.read(context)

    // 기본 네트워크 전송 수단 코드: wifi/cellular/ethernet/other/none. 매니저 미가용 = null,
    // 활성 네트워크 능력 조회 불가 = 'none'.
    override fun networkType(): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        // Missing capabilities for the active network report "none", which is kept separate from
        // null (no manager).
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Order matters: a network with several transports reports the first match, so Wi-Fi wins
        // over Ethernet and cellular.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    // 접근성 서비스 활성 여부(읽기 전용).
    override fun accessibilityEnabled(): Boolean? = AccessibilityAgent.isEnabled(context)

    // 비활성 시 접근성 서비스 재활성화 시도. null=측정불가.
    override fun ensureAccessibility(): Boolean? = AccessibilityAgent.ensureEnabled(context)

    // Lock Task 상태(진단용). ActivityManager.lockTaskModeState를 문자열로 옮긴다.
    // 매니저 미가용/조회 예외/알 수 없는 값은 null.
    override fun lockTaskState(): String? = runCatching {
        // Any state outside the three known constants maps to null, the same as a lookup failure.
        val am = context.getSystemService(android.app.ActivityManager::class.java)
        when (am?.lockTaskModeState) {
            android.app.ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
            android.app.ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
            android.app.ActivityManager.LOCK_TASK_MODE_NONE -> "none"
            else -> null
        }
    }.getOrNull()

    // 마지막 FCM 푸시(진단용) — FcmReceiptLog에서 읽는다. 기록 없음 = null.
    override fun lastPushReceivedAt(): String? =
        FcmReceiptLog.lastReceipt(context)?.let { Instant.ofEpochMilli(it.atEpochMillis).toString() }

    /**
     * This reads the log separately from lastPushReceivedAt. A receipt logged between the two
     * calls can make time and type come from different pushes.
     */
    override fun lastPushType(): String? = FcmReceiptLog.lastReceipt(context)?.type

    // 미처리 주문/취소 건수. 수신기가 주입되지 않았으면 null.
    override suspend fun pendingOrderCounts(): PendingOrderCounts? = pendingCounts?.invoke()
    /**
     * The right-hand pendingCancelCounts is the nullable constructor property, not this function,
     * so this is not a recursive call.
     */
    override suspend fun pendingCancelCounts(): PendingCancelCounts? = pendingCancelCounts?.invoke()

    // 전원종료는 접근성 서비스를 통해 요청한다. 서비스가 활성일 때만 가능.
    override fun canReboot(): Boolean = AccessibilityAgent.isEnabled(context)
    override fun reboot(): Boolean = AccessibilityAgent.requestReboot(context)
    // 검증형 전원 종료: 재부팅을 요청한 뒤 결과를 기다려 돌려준다.
    override suspend fun rebootVerified(): RebootOutcome =
        AccessibilityAgent.requestRebootAndAwait(context)

    // 런처 인텐트가 있으면 앱 재시작 가능.
    override fun canRestartApp(): Boolean =
        context.packageManager.getLaunchIntentForPackage(context.packageName) != null
    // 백그라운드 기동 가능 여부(진단용) 위임 — 판정 로직은 AppRevive.
    override fun canBringUpInBackground(): Boolean = AppRevive.canBringUp(context)
    /**
     * This never returns normally. It throws when there is no launcher intent, otherwise the
     * process exits.
     */
    override fun restartApp(): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: throw IllegalStateException("런처 인텐트가 없어 앱을 다시 세울 수 없다")
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK drops
        // the old task stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // AppRevive에 재기동을 예약한 뒤 런처 기동을 시도하고 프로세스를 종료한다.
        AppRevive.schedule(
            context, RESTART_REVIVE_DELAY_MS,
        )
        // The revive is scheduled first, so a failed start (swallowed here) still brings the app
        // back after the delay.
        runCatching { context.startActivity(intent) }
        exitProcess(0)
    }

    /**
     * 30_000 ms = 30 s between process exit and the scheduled revive.
     */
    companion object {
        // 앱 재기동 예약 지연.
        private const val RESTART_REVIVE_DELAY_MS = 30_000L
    }

    // 캐시 정리. 자기 패키지의 cacheDir만 재귀 삭제한다. 삭제 후 비어 있으면 true, 예외 시 false.
    override fun clearCache(): Boolean = runCatching {
        val dir = context.cacheDir
        dir.deleteRecursively()
        // The directory itself is deleted too. listFiles on a missing directory returns null,
        // which counts as empty, so a full deletion reports true.
        context.cacheDir.listFiles().isNullOrEmpty()
    }.getOrDefault(false)
}
