/*
 * Reads each device signal independently, each read inside its own runCatching, then packs the
 * results positionally into one DiagnosticContext, so one failing system service never blocks the
 * rest of the snapshot.
 */
package kr.co.selraria.order.feature.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import java.time.Instant
import kr.co.selraria.order.feature.agent.WifiSignal

/**
 * [DiagnosticContextPort] 의 Android 구현 — Wi-Fi 신호, 네트워크 상태, 화면 켜짐 여부,
 * 기기 모델과 OS 버전을 모은다. 각 항목은 읽다 실패해도 null 로 두고 계속한다.
 * Wi-Fi 값을 읽었을 때만 측정 시각을 넣는다.
 */
class AndroidDiagnosticContext(context: Context) : DiagnosticContextPort {

    /**
     * Keeps the application context instead of the caller's context, so the instance holds no
     * reference to a possibly short-lived component.
     */
    private val appContext = context.applicationContext

    override fun snapshot(): DiagnosticContext {
        val wifi = runCatching { WifiSignal.read(appContext) }.getOrNull()
        val capabilities: NetworkCapabilities? = runCatching {
            // The as? cast yields null when the service is unavailable; the safe call then skips
            // the lookup, leaving capabilities null.
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            manager?.getNetworkCapabilities(manager.activeNetwork)
        }.getOrNull()
        val interactive = runCatching {
            (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
        }.getOrNull()
        val ctx = DiagnosticContext(
            "2.3.89",
            runCatching { Build.MODEL }.getOrNull(),
            runCatching { Build.VERSION.RELEASE }.getOrNull(),
            wifi,
            if (wifi != null) Instant.now().toString() else null,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false,
            capabilities?.let {
                // Online only when the network is both internet-capable and validated; a network
                // that advertises internet but failed validation reports false.
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: false,
            interactive,
            null,
        )
        return ctx
    }
}
