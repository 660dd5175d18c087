package kr.co.selraria.order.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 기기 연결 상태. 기본 네트워크가 인터넷 가능·검증 통과면 online.
 *
 * [start] 전에는 online(true)로 두어, 시작 시점의 첫 값이 "끊김 → 복귀"로 읽히지 않게 한다.
 * [start] 는 여러 번 불러도 콜백을 한 번만 등록한다.
 */
object NetworkMonitor {
    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    private var started = false

    @Synchronized
    fun start(context: Context) {
        if (started) return
        // started is set only after a ConnectivityManager is found, so a failed lookup lets a
        // later call try again.
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        started = true
        // Seeded with the current state before registering, because the callback may not fire
        // until something changes.
        _online.value = isOnline(cm.getNetworkCapabilities(cm.activeNetwork))
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _online.value = isOnline(cm.getNetworkCapabilities(network))
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                _online.value = isOnline(caps)
            }

            override fun onLost(network: Network) {
                // Drops to offline at once. A later onAvailable for a new default network sets it
                // again.
                _online.value = false
            }
        })
    }

    private fun isOnline(caps: NetworkCapabilities?): Boolean =
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
