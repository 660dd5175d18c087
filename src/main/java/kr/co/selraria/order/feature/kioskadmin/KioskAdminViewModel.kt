package kr.co.selraria.order.feature.kioskadmin

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.fcm.KioskTopics
import kr.co.selraria.order.core.network.DeviceKeyStore
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.network.PinVerifyRequest
import kr.co.selraria.order.core.network.PinVerifyResponse
import kr.co.selraria.order.core.sync.SyncEngine
import kr.co.selraria.order.core.sync.SyncTrigger

/** 키오스크 관리자 화면 상태 (세션, 동기화, 잠금, PIN). */
@HiltViewModel
class KioskAdminViewModel @Inject constructor(

    private val api: KioskApi,
    private val keyStore: DeviceKeyStore,
    private val syncEngine: SyncEngine,
    private val pinCache: PinCache,
    @ApplicationContext private val appContext: Context,

) : ViewModel() {

    private val _gate = MutableStateFlow<AdminGate>(AdminGate.Closed)
    val gate: StateFlow<AdminGate> = _gate

    private val _tabletId = MutableStateFlow<String?>(null)
    val tabletId: StateFlow<String?> = _tabletId

    /** 세션 응답과 태블릿 토글로 정해지는 잠금 상태 (관리자 UI용). */
    private val _kioskLocked = MutableStateFlow(true)
    val kioskLocked: StateFlow<Boolean> = _kioskLocked

    private val _siteName = MutableStateFlow<String?>(null)
    val siteName: StateFlow<String?> = _siteName

    private val _roomNumber = MutableStateFlow<String?>(null)
    val roomNumber: StateFlow<String?> = _roomNumber

    // ── 게스트 화면용 노출 데이터 (세션 응답) ──────────
    private val _siteNameI18n = MutableStateFlow<Map<String, String>>(emptyMap())
    val siteNameI18n: StateFlow<Map<String, String>> = _siteNameI18n

    private val _roomNameI18n = MutableStateFlow<Map<String, String>>(emptyMap())
    val roomNameI18n: StateFlow<Map<String, String>> = _roomNameI18n

    private val _deliveryBaseFee = MutableStateFlow<Long?>(null)
    val deliveryBaseFee: StateFlow<Long?> = _deliveryBaseFee

    private val _deliveryHasSurcharge = MutableStateFlow(false)
    val deliveryHasSurcharge: StateFlow<Boolean> = _deliveryHasSurcharge

    private val _guestFacingPhone = MutableStateFlow<String?>(null)
    val guestFacingPhone: StateFlow<String?> = _guestFacingPhone

    private val _logoUrl = MutableStateFlow<String?>(null)
    val logoUrl: StateFlow<String?> = _logoUrl

    private val _logoDarkUrl = MutableStateFlow<String?>(null)
    val logoDarkUrl: StateFlow<String?> = _logoDarkUrl

    /**
     * 방 배정 여부.
     *
     * - null  = 미확인 (초기 상태) — 세션을 아직 받지 못함.
     * - true  = 방 배정됨.
     * - false = 방 미배정.
     */
    private val _roomAssigned = MutableStateFlow<Boolean?>(null)
    val roomAssigned: StateFlow<Boolean?> = _roomAssigned

    // ── 세션 중 편의점 결정 ──
    // 세션 응답의 convenienceStoreId 로 채우고, 디스크에 캐시해 ViewModel 재생성 시 복원한다.
    private val sessionCache = appContext.getSharedPreferences(SESSION_CACHE_PREFS, Context.MODE_PRIVATE)

    /**
     * Restored from disk so that a recreated ViewModel has the store before the first session
     * returns. A blank stored value counts as absent.
     */
    private val _convenienceStoreId = MutableStateFlow<String?>(
        sessionCache.getString(KEY_CONV_ID, null)?.takeIf { it.isNotBlank() },
    )
    val convenienceStoreId: StateFlow<String?> = _convenienceStoreId

    /** 세션 응답으로 편의점을 한 번이라도 확인했는지(빈 값=편의점 0개 포함). */
    private val _convenienceKnown = MutableStateFlow(sessionCache.getBoolean(KEY_CONV_KNOWN, false))
    val convenienceKnown: StateFlow<Boolean> = _convenienceKnown

    // ── 픽업 정책 (세션 응답) ──
    private val _pickupPolicy = MutableStateFlow<String?>(null)
    val pickupPolicy: StateFlow<String?> = _pickupPolicy

    private val _pickupPointName = MutableStateFlow<String?>(null)
    val pickupPointName: StateFlow<String?> = _pickupPointName

    private val _pickupPointFloor = MutableStateFlow<String?>(null)
    val pickupPointFloor: StateFlow<String?> = _pickupPointFloor

    private val _pickupPointDescription = MutableStateFlow<String?>(null)
    val pickupPointDescription: StateFlow<String?> = _pickupPointDescription

    // ── 세션 로딩 중 플래그 ──────────
    // loadSession() 코루틴이 api.session() 호출 중일 때 true.
    private val _sessionLoading = MutableStateFlow(false)
    val sessionLoading: StateFlow<Boolean> = _sessionLoading

    // ── 자동 재요청 상태 (SessionRetryPolicy 판단 입력) ──────────────
    private var retryAttempt: Int = 0
    private var retryJob: kotlinx.coroutines.Job? = null
    // 동시 요청 가드: 세션 요청은 in-flight 1개만 허용.
    private var loadJob: kotlinx.coroutines.Job? = null

    fun getTabletKey(): String? = keyStore.tabletKey

    fun loadSession() {
        if (keyStore.tabletKey == null) return
        // 이미 in-flight 면 중복 기동 금지.
        if (loadJob?.isActive == true) return
        // 가드 이후에만 예약된 재요청을 취소한다.
        retryJob?.cancel()
        retryJob = null
        loadJob = viewModelScope.launch {
            _sessionLoading.value = true
            val result = runCatching { api.session() }
            // 취소된 요청(키 교체 등)의 결과는 반영하지 않는다.
            ensureActive()
            if (result.isSuccess) {
                val body = result.getOrThrow()
                _tabletId.value = body.tabletId
                // A later session response overwrites any local value set by toggleKioskLocked or
                // setKioskLocked.
                _kioskLocked.value = body.isKioskLocked
                _siteName.value = body.siteName
                _roomNumber.value = body.roomNumber
                // 게스트 화면 노출 데이터
                _siteNameI18n.value = body.siteNameI18n ?: emptyMap()
                _roomNameI18n.value = body.roomNameI18n ?: emptyMap()
                _deliveryBaseFee.value = body.deliveryBaseFee
                _deliveryHasSurcharge.value = body.deliveryHasSurcharge
                _guestFacingPhone.value = body.guestFacingPhone
                _logoUrl.value = body.logoUrl
                _logoDarkUrl.value = body.logoDarkUrl
                // roomId 가 있어야 "방 배정됨" 으로 판단 — 미배정 시 roomId = null
                _roomAssigned.value = body.roomId != null
                // A blank id counts as no store. Passing null to putString below removes the key,
                // so the value restored on the next start is also null.
                _convenienceStoreId.value = body.convenienceStoreId?.takeIf { it.isNotBlank() }
                // Set even when the id is null, so "zero stores" is remembered as a confirmed
                // answer and not as "not yet asked".
                _convenienceKnown.value = true
                // 세션(편의점) 캐시 저장 — apply(비동기)로 디스크에 기록
                sessionCache.edit()
                    .putString(KEY_CONV_ID, _convenienceStoreId.value)
                    .putBoolean(KEY_CONV_KNOWN, true)
                    .apply()
                // 픽업 정책
                _pickupPolicy.value = body.pickupPolicy
                _pickupPointName.value = body.pickupPointName
                _pickupPointFloor.value = body.pickupPointFloor
                _pickupPointDescription.value = body.pickupPointDescription
                keyStore.tabletId = body.tabletId
                keyStore.ksnetTerminalId = body.ksnetTerminalId
                // 사이트 기준 푸시 토픽 구독을 맞춘다
                KioskTopics.syncSubscription(appContext, body.siteId)
            }
            val exception = result.exceptionOrNull()
            if (exception != null) {
                Log.w("KioskSession", "세션 조회 실패", exception)
            }
            // Cleared before the retry is scheduled, so the UI stops showing loading during the
            // retry delay.
            _sessionLoading.value = false
            // Runs after both success and failure. The policy sees only the success flag and the
            // returned convenienceStoreId. On failure that id is null.
            scheduleRetryAfter(
                SessionRetryPolicy.outcomeOf(
                    result.isSuccess,
                    result.getOrNull()?.convenienceStoreId,
                ),
            )
        }
    }

    /**
     * 자동 재요청 예약. [SessionRetryPolicy] 가 재요청 대상으로 판단한 경우에만 지연 후 재요청하고,
     * 대상이 아니면 시도 횟수를 초기화한다.
     */
    private fun scheduleRetryAfter(outcome: SessionRetryPolicy.Outcome) {
        // A null delay means no retry is wanted. The attempt counter goes back to 0, so the next
        // failure starts from the first attempt.
        val delayMs = SessionRetryPolicy.nextDelayMs(outcome, retryAttempt, Random.nextDouble()) ?: run {
            retryAttempt = 0
            return
        }
        Log.i("KioskSession", "세션 재요청 예약 — ${outcome.name}, ${retryAttempt + 1}번째, ${delayMs / 1000}s 뒤")
        // Incremented after the log line, so the log shows a 1-based count: attempt 0 logs "1번째".
        retryAttempt++
        retryJob?.cancel()
        retryJob = viewModelScope.launch {
            kotlinx.coroutines.delay(delayMs)
            // Cleared before calling loadSession, so that loadSession's retryJob?.cancel() does
            // not cancel this coroutine, which is the one making the call.
            retryJob = null
            loadSession()
        }
    }

    /**
     * 편의점 값을 보장한다.
     *
     * - 이미 확인했고 값이 있으면 아무것도 하지 않는다.
     * - 그 외에는 세션을 다시 불러온다.
     */
    fun ensureConvenienceStore() {
        // A site whose session reported no convenience store stays known with a null id, so every
        // call for it requests the session again.
        if (_convenienceKnown.value && _convenienceStoreId.value != null) return
        loadSession()
    }

    /** 태블릿 키가 없으면 바로 열고, 있으면 PIN 을 요구한다. */
    fun requestAdmin() {
        // A device with no tablet key has no session yet, so the admin screen opens without a PIN
        // to let a key be entered.
        _gate.value = if (keyStore.tabletKey == null) AdminGate.Open else AdminGate.PinRequired
    }

    fun verifyPin(pin: String, onFail: (PinFailure) -> Unit) {
        // Before the first session succeeds, the id stored by an earlier session is used. If
        // neither exists, no server call is made.
        val tid = _tabletId.value ?: keyStore.tabletId
        viewModelScope.launch {
            val serverResult: Result<PinVerifyResponse>? = tid?.let { id ->
                runCatching { api.verifyPin(id, PinVerifyRequest(pin)) }
            }
            val response = serverResult?.getOrNull()
            // 서버 판정이 있으면 그것을 우선한다.
            val server = response?.let { ServerVerdict(it.success, it.lockedUntil) }
            // Checked only when the server gave no verdict. This error ends the flow before the
            // cache is consulted, so a cached PIN cannot open the gate here.
            if (server == null && isSitePinNotConfigured(serverResult?.exceptionOrNull())) {
                // 관리자 PIN 미설정 — 캐시 판단으로 넘어가지 않는다.
                onFail(PinFailure.SitePinNotConfigured)
                return@launch
            }
            if (server == null) {
                Log.w(
                    "KioskAdmin",
                    "PIN 서버 검증 불가 — 캐시로 판단한다 (tabletId=${if (tid == null) "없음" else "있음"})",
                    serverResult?.exceptionOrNull(),
                )
            }
            // 서버 판정이 없고 오프라인 잠금도 아닐 때만 캐시로 판단한다.
            val offlineLocked = server == null && pinCache.offlineLocked
            val outcome = decidePin(
                server,
                if (server == null && !offlineLocked) {
                    offlineJudgement(pinCache.verify(pin), false)
                } else {
                    null
                },
                offlineLocked,
            )
            when (outcome) {
                is PinOutcome.Open -> {
                    // The PIN is cached only when decidePin asks for it, so that it can be checked
                    // offline later.
                    if (outcome.remember) pinCache.remember(pin)
                    _gate.value = AdminGate.Open
                }
                is PinOutcome.Fail -> {
                    // 서버가 직접 검증했으면 로컬 실패 기록을 비운다.
                    if (server != null) pinCache.clearFailures()
                    onFail(outcome.reason)
                }
            }
        }
    }

    /**
     * 404 + 본문 site_pin_not_configured 인지 판별.
     * HTTP 예외가 아니거나 본문을 읽지 못하면 false — 캐시 판단 경로 유지.
     */
    private fun isSitePinNotConfigured(e: Throwable?): Boolean {
        val http = e as? retrofit2.HttpException ?: return false
        if (http.code() != 404) return false
        return runCatching {
            // string() reads and consumes the error body. Read failures are caught and treated as
            // "not this error".
            http.response()?.errorBody()?.string()?.contains("site_pin_not_configured") == true
        }.getOrDefault(false)
    }

    fun saveKey(key: String) {
        keyStore.tabletKey = key
        // Cleared before loadSession, so the store id from the previous key cannot be restored if
        // the new session request fails.
        sessionCache.edit().clear().apply() // 다른 태블릿/세션 캐시 재사용 방지
        // 편의점 결정 캐시도 초기화 — 다른 호실/테넌트 키로 옮겨갈 수 있음
        _convenienceStoreId.value = null
        _convenienceKnown.value = false
        // Without this reset, the retry delay for the new key would keep growing from the old
        // key's attempt count.
        retryAttempt = 0 // 새 키 = 새 세션 — 재시도 횟수 초기화
        // 이전 키의 진행 중 요청은 취소한다.
        loadJob?.cancel()
        loadSession()
    }

    fun forceSync() {
        // Sync errors are discarded, and the caller gets no result.
        viewModelScope.launch { runCatching { syncEngine.syncAll(SyncTrigger.MANUAL) } }
    }

    fun toggleKioskLocked() {
        _kioskLocked.value = !_kioskLocked.value
    }

    fun setKioskLocked(value: Boolean) {
        _kioskLocked.value = value
    }

    fun close() {
        _gate.value = AdminGate.Closed
    }

    private companion object {
        const val SESSION_CACHE_PREFS = "kiosk_session_cache"
        const val KEY_CONV_ID = "convenience_store_id"
        const val KEY_CONV_KNOWN = "convenience_known"
    }
}
