package kr.co.selraria.order.feature.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Wi-Fi 신호감도(RSSI dBm) 읽기.
 *
 * 어떤 실패든 null — 예외를 밖으로 내보내지 않는다.
 * 읽히지 않는 경우: 활성 네트워크가 Wi-Fi 가 아님·읽기 실패·무효한 RSSI 값.
 *
 *  - API 29+ : ConnectivityManager + NetworkCapabilities.getTransportInfo() 캐스팅
 *  - 그 외/폴백 : WifiManager.getConnectionInfo().rssi
 *
 * 순수 로직([pick]/[sanitize])은 Android 의존을 람다/인자로 뒤로 밀어 따로 테스트할 수 있다.
 */
object WifiSignal {

    /** Android 의 "RSSI 모름" 센티넬 */
    const val INVALID_RSSI = -127

    /**
     * 현재 Wi-Fi 신호감도 dBm. Wi-Fi 미연결·읽기 실패면 null.
     * 어떤 예외도 삼킨다.
     */
    fun read(context: Context): Int? = runCatching {
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // With no active network there are no capabilities, so the result is null even if
        // WifiManager has a value.
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // transportInfo exists only from API 29. Below that, the WifiManager value is always used.
        val fromCaps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (caps?.transportInfo as? WifiInfo)?.rssi
        } else {
            null
        }
        pick(isWifi, fromCaps) {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            wm?.connectionInfo?.rssi
        }
    }.getOrNull()

    /**
     * 순수 선택 로직: 활성 네트워크가 Wi-Fi 가 아니면 null. Wi-Fi 면 1순위 [fromCapabilities],
     * 무효값([sanitize])이면 lazy [fromWifiManager] 로 2순위.
     */
    fun pick(isWifi: Boolean, fromCapabilities: Int?, fromWifiManager: () -> Int?): Int? {
        if (!isWifi) return null
        // The lambda runs only when the first value is null or invalid.
        return sanitize(fromCapabilities) ?: sanitize(fromWifiManager())
    }

    /** Integer.MIN_VALUE, -127 이하, 0 이상을 null(무효)로 치환. */
    fun sanitize(raw: Int?): Int? =
        raw?.takeIf { it != Int.MIN_VALUE && it > INVALID_RSSI && it < 0 }
}
