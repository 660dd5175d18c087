package kr.co.selraria.order.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 서버 복구 신호. 네트워크 실패나 5xx 로 서버가 내려간 것으로 본 뒤, 처음으로 5xx 가 아닌
 * 응답을 받으면 [recoveries] 를 하나 올린다.
 *
 * [DeviceAuth] 처럼 불리언이 아닌 카운터라서 복구될 때마다 관찰자가 다시 반응한다.
 */
object ServerRecovery {
    private val _recoveries = MutableStateFlow(0)
    val recoveries: StateFlow<Int> = _recoveries.asStateFlow()

    private var down = false

    /** 응답 코드 하나를 본다. 5xx 는 장애, 그 밖의 코드는 서버가 응답한 것으로 본다. */
    @Synchronized
    fun observe(code: Int) {
        // Any 5xx marks the server down. Repeated 5xx responses while already down change nothing.
        if (code in 500..599) {
            down = true
            return
        }
        // Only the first non-5xx after being down counts. For example, 503, timeout, 200, 200
        // raises the counter by one.
        if (down) {
            down = false
            _recoveries.value = _recoveries.value + 1
        }
    }

    /** 상태 코드 없이 실패한 요청(연결 실패·타임아웃 등). */
    @Synchronized
    fun observeFailure() {
        down = true
    }
}
