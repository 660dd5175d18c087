package kr.co.selraria.order.feature.idlead

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 무조작 자동 복귀 컨트롤러.
 *
 * - 무조작 [idleMillis] ms 가 지나면 유휴로 1회 복귀.
 * - 유휴 복귀 후에도 무조작이 [sessionEndMillis] 이상 누적되면 [onSessionEnd] 호출.
 * - 매 터치마다 타이머 리셋(touch()).
 * - 주기 폴링 없음 — 1회 delay 코루틴.
 */
class IdleController(
    private val scope: CoroutineScope,
    private val idleMillis: Long = 90_000L,
    /**
     * 장바구니에 상품이 있을 때 무조작 [cartWarningMillis] ms 경과 후 카운트다운을 켭니다.
     * 장바구니가 없으면 [idleMillis] 후 유휴 복귀.
     */
    private val cartWarningMillis: Long = 75_000L,
    /** 장바구니 카운트다운 노출 시간(초 단위 표시용). 기본값에서 [cartWarningMillis] + 이 값 = [idleMillis]. */
    private val cartCountdownMillis: Long = 15_000L,
    /** 유휴 복귀 후 세션 종료까지 추가로 견디는 무조작 시간. */
    private val sessionEndMillis: Long = 10 * 60_000L,
    /**
     * 장바구니 유무 판정. 시간 경과에 따라 변하므로 매번 호출해 읽는다.
     */
    private val hasCart: () -> Boolean = { false },
    /** 유휴 진입 직후 1회 추가 실행. */
    private val onIdleEnter: suspend () -> Unit = {},
    /**
     * 유휴 진입 시 개인 데이터 소거. 기본 no-op.
     */
    private val onClearPersonalData: () -> Unit = {},
    /** 세션 종료 시점 1회 호출(서스펜드 아님). */
    private val onSessionEnd: () -> Unit = {},
    /**
     * pause() 가 resume()/touch() 없이 최대 이만큼이 지나면 자동 resume — 해제를 누락하는 경로를 막는다.
     */
    private val maxPauseMillis: Long = 10 * 60_000L,
) {
    // Only one timer runs at a time: touch() cancels the previous one before launching the next.
    private var timer: Job? = null
    private var pauseGuard: Job? = null
    private var paused = false

    // Starts idle, so nothing counts down until the first touch().
    private val _isIdle = MutableStateFlow(true)

    /** true = 유휴, false = 입력 화면. */
    val isIdle: StateFlow<Boolean> = _isIdle

    private val _cartWarningSecondsLeft = MutableStateFlow<Int?>(null)

    /** 장바구니 무조작 경고 카운트다운용 남은 초(카운트다운 구간에서만 1..N, 그 외 null). */
    val cartWarningSecondsLeft: StateFlow<Int?> = _cartWarningSecondsLeft

    private val _isPaused = MutableStateFlow(false)

    /** true = 유휴 타이머 일시 정지 중. */
    val isPaused: StateFlow<Boolean> = _isPaused

    /** 일시 정지 시작. 진행 중인 타이머와 카운트다운도 끊는다. */
    fun pause() {
        paused = true
        _isPaused.value = true
        timer?.cancel()
        timer = null
        _cartWarningSecondsLeft.value = null
        // A paused controller shows the input screen, never idle.
        _isIdle.value = false
        // 최대 일시정지 시간 가드.
        pauseGuard?.cancel()
        pauseGuard = scope.launch {
            delay(maxPauseMillis)
            // Cleared first so that resume() does not cancel this guard while it is still running.
            pauseGuard = null
            resume()
        }
    }

    /** 일시 정지 해제 — 가드를 취소하고 무조작 타이머를 다시 건다. */
    fun resume() {
        // Extra resume() calls do nothing, so they never restart a running timer.
        if (!paused) return
        paused = false
        _isPaused.value = false
        pauseGuard?.cancel()
        pauseGuard = null
        touch()
    }

    /**
     * 사용자 조작(터치/네비게이션)마다 호출 → 타이머 리셋.
     * 무조작으로 유휴에 진입할 때 onIdleEnter 를 1회 호출.
     */
    fun touch() {
        _isIdle.value = false
        _cartWarningSecondsLeft.value = null
        timer?.cancel()
        // 일시 정지 중에는 타이머를 돌리지 않는다(resume() 이 재기동).
        if (paused) {
            timer = null
            return
        }
        timer = scope.launch {
            // Read once when the timer starts. A cart added or emptied later only takes effect on
            // the next touch().
            if (hasCart()) {
                // 장바구니 구간: cartWarningMillis 만큼 조용히 대기 후, 마지막 cartCountdownMillis 동안
                // 1초 단위 카운트다운을 노출, 그래도 반응이 없으면 유휴 복귀와 함께 세션 종료.
                delay(cartWarningMillis)
                // Integer division: 15_000 gives 15 ticks. Under 1000 gives 0, which goes straight
                // to idle.
                var secondsLeft = (cartCountdownMillis / 1000L).toInt()
                while (secondsLeft > 0) {
                    _cartWarningSecondsLeft.value = secondsLeft
                    delay(1_000L)
                    secondsLeft--
                }
                _cartWarningSecondsLeft.value = null
                _isIdle.value = true
                // Personal data is cleared before the session-end and idle callbacks run. On this
                // path the session ends right away, without waiting sessionEndMillis.
                onClearPersonalData()
                onSessionEnd()
                onIdleEnter()
            } else {
                delay(idleMillis)
                _isIdle.value = true
                onClearPersonalData()
                onIdleEnter()
                // 추가 무조작 누적 → 세션 종료.
                delay(sessionEndMillis)
                onSessionEnd()
            }
        }
    }

    /** 유휴 해제(터치와 동일 효과). */
    fun wake() = touch()

    /**
     * 완료 화면의 자동 유휴 복귀 유예.
     */
    fun idleTimeoutForDoneScreen(): Long = idleMillis
}
