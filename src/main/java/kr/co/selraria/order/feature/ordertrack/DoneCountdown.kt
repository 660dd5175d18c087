package kr.co.selraria.order.feature.ordertrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Done 자동 복귀 카운트다운. 1초마다 [secondsLeft]를 내려 잔여 초를 노출하고, 0 도달 시
// [onReturn]을 한 번 호출한다. [confirmNow](확인)는 카운트다운을 끊고 즉시 [onReturn]을
// 호출한다. [cancel](취소)은 카운트다운만 멈추고 [onReturn]을 호출하지 않는다.
class DoneCountdown(
    private val scope: CoroutineScope,
    private val totalMillis: Long = DoneAutoReturn.DELAY_MILLIS,
    private val onReturn: () -> Unit,
) {
    private var job: Job? = null

    private val _secondsLeft = MutableStateFlow<Int?>(null)
    val secondsLeft: StateFlow<Int?> = _secondsLeft

    fun start() {
        // Cancel any running countdown first, so a restart never leaves two loops that both call
        // onReturn.
        job?.cancel()
        job = scope.launch {
            val tick = 1_000L
            // Whole seconds only: 30_000 ms counts 30 down to 1, and anything under 1_000 ms skips
            // the loop and returns at once.
            var remaining = (totalMillis / tick).toInt()
            while (remaining > 0) {
                _secondsLeft.value = remaining
                delay(tick)
                remaining--
            }
            _secondsLeft.value = null
            onReturn()
        }
    }

    fun confirmNow() {
        job?.cancel()
        job = null
        _secondsLeft.value = null
        onReturn()
    }

    fun cancel() {
        job?.cancel()
        job = null
        _secondsLeft.value = null
    }
}
