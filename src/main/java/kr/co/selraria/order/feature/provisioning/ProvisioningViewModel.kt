/*
 * Checks with the server whether this tablet is registered, using its Android ID, and publishes
 * the result as a ProvisioningState StateFlow. checkRegistration sets Checking, then runs the
 * request and writes Registered, NotRegistered or NetworkError. On a registered reply, it stores
 * the Android ID as the tablet key, which alreadyProvisioned reads. A collector started in init
 * watches DeviceAuth.revocations. On each change after construction, it emits Revoked and rechecks
 * registration.
 */
package kr.co.selraria.order.feature.provisioning

import android.content.Context
import android.provider.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kr.co.selraria.order.core.network.DeviceAuth
import kr.co.selraria.order.core.network.DeviceKeyStore
import kr.co.selraria.order.core.network.KioskApi

@HiltViewModel
internal class ProvisioningViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val api: KioskApi,
    private val keyStore: DeviceKeyStore,
) : ViewModel() {
    val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    private val _state = MutableStateFlow<ProvisioningState>(ProvisioningState.Idle)
    val state: StateFlow<ProvisioningState> = _state

    init {
        // 폐기 카운터가 바뀌면 Revoked로 전환하고 등록 상태를 다시 확인
        viewModelScope.launch {
            // Snapshotting before collect skips the value a StateFlow replays to new collectors,
            // so only later counter changes trigger Revoked.
            var seen = DeviceAuth.revocations.value
            DeviceAuth.revocations.collect {
                if (it == seen) return@collect
                seen = it
                _state.value = ProvisioningState.Revoked
                checkRegistration()
            }
        }
    }

    val alreadyProvisioned: Boolean
        get() = keyStore.tabletKey != null

    fun checkRegistration() {
        // A missing Android ID leaves nothing to query, so it is reported as NetworkError without
        // a request.
        if (androidId.isEmpty()) {
            _state.value = ProvisioningState.NetworkError
            return
        }
        _state.value = ProvisioningState.Checking
        viewModelScope.launch {
            runCatching { api.provisionStatus(androidId) }
                .onSuccess { resp ->
                    if (resp.registered) {
                        // The tablet key is the Android ID itself, and this path sets it only when
                        // the server reports the device registered.
                        keyStore.tabletKey = androidId
                        _state.value = ProvisioningState.Registered
                    } else {
                        _state.value = ProvisioningState.NotRegistered
                    }
                }
                .onFailure { _state.value = ProvisioningState.NetworkError }
        }
    }
}
