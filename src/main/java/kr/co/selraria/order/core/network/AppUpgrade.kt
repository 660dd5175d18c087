package kr.co.selraria.order.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * OkHttp 인터셉터가 띄우는 전역 "업데이트 필요" 신호 (HTTP 426).
 * 한 번 true 가 되면 다시 false 로 돌아가지 않는다.
 */
object AppUpgrade {
    /**
     * Only ever set to true here; nothing resets it, so repeated 426s are harmless.
     */
    private val _required = MutableStateFlow(false)
    val required: StateFlow<Boolean> = _required.asStateFlow()

    fun markRequired() {
        _required.value = true
    }
}
