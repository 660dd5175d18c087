package kr.co.selraria.order

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kr.co.selraria.order.core.design.AppFontPolicy
import kr.co.selraria.order.core.design.ThemeMode
import kr.co.selraria.order.core.fcm.ContentRefreshHolder
import kr.co.selraria.order.core.i18n.Strings
import kr.co.selraria.order.core.network.CreateInquiryRequest
import kr.co.selraria.order.core.network.GuestOrder
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.network.MarkReadRequest
import kr.co.selraria.order.core.network.RoomInquiry
import kr.co.selraria.order.core.network.SiteNotice
import kr.co.selraria.order.core.notice.NoticeFetch
import kr.co.selraria.order.core.notice.NoticeRefreshGate
import kr.co.selraria.order.core.notice.NoticeRefresher
import kr.co.selraria.order.core.notify.InquiryAlertCenter
import kr.co.selraria.order.core.notify.InquiryAnswerPolicy
import kr.co.selraria.order.core.notify.InquiryReadQueue
import kr.co.selraria.order.core.notify.InquiryVisibility
import kr.co.selraria.order.core.sync.SyncEngine
import kr.co.selraria.order.core.sync.SyncTrigger
import kr.co.selraria.order.feature.agent.AgentLoop
import kr.co.selraria.order.feature.agent.AgentLoopHolder
import kr.co.selraria.order.feature.agent.PendingAckStore
import kr.co.selraria.order.feature.cart.BundleRules
import kr.co.selraria.order.feature.cart.CartStore
import kr.co.selraria.order.feature.cart.CutleryChoiceStore
import kr.co.selraria.order.feature.cart.SelectedOption
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.CatalogRepository
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.CategoryRepository
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup
import kr.co.selraria.order.feature.catalog.StoreRepository
import kr.co.selraria.order.feature.diagnostics.AppErrorReport
import kr.co.selraria.order.feature.diagnostics.CrashRecorder
import kr.co.selraria.order.feature.hub.HubReloadAction
import kr.co.selraria.order.feature.hub.HubReloadDecision
import kr.co.selraria.order.feature.hub.HubRetrySchedule
import kr.co.selraria.order.feature.hub.HubTileCache
import kr.co.selraria.order.feature.hub.LanguageOption
import kr.co.selraria.order.feature.hub.RecentHubMenu
import kr.co.selraria.order.feature.idlead.AdMediaStore
import kr.co.selraria.order.feature.idlead.AdSlide
import kr.co.selraria.order.feature.idlead.AdsRepository
import kr.co.selraria.order.feature.idlead.IdleController
import kr.co.selraria.order.feature.ordertrack.DoneAutoReturn
import kr.co.selraria.order.feature.payment.GuestContactStore
import kr.co.selraria.order.feature.search.VoicePrompts
import kr.co.selraria.order.feature.tracking.ActivityEventType
import kr.co.selraria.order.feature.tracking.ActivityTracker
import kr.co.selraria.order.feature.tracking.GuestEvents
import kr.co.selraria.order.feature.tracking.GuestSession
import kr.co.selraria.order.feature.tracking.ScreenTracker

@HiltViewModel
class RoomOrderViewModel @Inject constructor(
    private val syncEngine: SyncEngine,
    val api: KioskApi,
    private val catalogRepo: CatalogRepository,
    private val categoryRepo: CategoryRepository,
    private val storeRepo: StoreRepository,
    private val adsRepo: AdsRepository,
    private val adMedia: AdMediaStore,
    val cartStore: CartStore,
    val strings: Strings,
    private val guestContact: GuestContactStore,
    private val cutleryChoice: CutleryChoiceStore,
    private val tracker: ActivityTracker,
    private val guestSession: GuestSession,
    val pendingAckStore: PendingAckStore,
    val adImpressions: kr.co.selraria.order.feature.idlead.AdImpressionCounter,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    // 허브 첫 적재 상태 — 재시도 루프와 화면 복귀 요청이 함께 읽는다.
    @Volatile private var hubLiveLoaded = false
    @Volatile private var hubLoopAttempt = 0
    private var hubRetryJob: Job? = null

    // 문의 창/답변 표시 상태와 읽음 전송 작업.
    @Volatile private var inquiryAnswersShown = false
    @Volatile private var inquiryWindowVisible = false
    @Volatile private var resendChecked = false
    private var inquiryOpenJob: Job? = null
    private var readRetryJob: Job? = null

    /** 허브 타일 캐시용 SharedPreferences — Context를 직접 쓴다. */
    private fun hubPrefs(): android.content.SharedPreferences =
        appContext.getSharedPreferences("nuru_hub_cache", Context.MODE_PRIVATE)

    internal val hubTileCache = HubTileCache(
        { hubPrefs().getString("tiles_json", null) },
        { raw ->
            hubPrefs().edit().apply {
                // Saving null removes the cached tiles instead of writing an empty value.
                if (raw == null) remove("tiles_json") else putString("tiles_json", raw)
            }.apply()
        },
    )

    /** 허브 적재 재시도 kick — 백오프 대기 중이어도 즉시 다음 시도를 끼워 넣는다.
     *  CONFLATED: 연타는 한 번으로 접힌다. */
    internal val hubKick = Channel<Unit>(Channel.CONFLATED)

    // 언어: 기본 한국어. 고객이 화면에서 *변경*(setLang)하면 바뀐다.
    private val defaultLang = "ko"
    private val _lang = MutableStateFlow(defaultLang)
    val lang: StateFlow<String> = _lang

    private val _slides = MutableStateFlow<List<AdSlide>>(emptyList())
    /**
     * 화면이 실제 그릴 광고 목록 — 준비된 로컬 미디어를 기준으로 [AdMediaStore.playable]이
     * 재생 가능하다고 본 슬라이드만 남긴다.
     */
    val slides: StateFlow<List<AdSlide>> =
        kotlinx.coroutines.flow.combine(_slides, adMedia.ready) { list, ready -> adMedia.playable(list, ready) }
            .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, emptyList())

    /** 광고 원본 목록을 바꾸고 미디어 저장소에도 알린다. */
    private fun setAdSlides(list: List<AdSlide>) {
        // The raw list is stored before the media store is updated. slides recombines whenever
        // either the list or media readiness changes.
        _slides.value = list
        adMedia.update(list)
    }

    /** 재생이 깨진 광고 파일을 미디어 저장소에 알린다. */
    fun reportAdBroken(localUrl: String) = adMedia.reportBroken(localUrl)
    private val noticeRefresher = NoticeRefresher(
        fetch = { etag ->
            val res = api.noticesIfChanged(etag)
            if (res.code() == 304) {
                // 서버가 "안 바뀜"을 확인 — 캐시를 그대로 쓴다.
                NoticeFetch.NotModified
            } else if (res.isSuccessful) {
                // A missing body becomes an empty list. The ETag header may be absent, giving
                // null.
                NoticeFetch.Fresh((res.body().orEmpty()), res.headers()["ETag"])
            } else {
                // 304가 아닌 오류는 실패로 취급한다.
                throw retrofit2.HttpException(res)
            }
        },
        canFetch = NoticeRefreshGate::canFetch,
        onError = { Log.w("NuruTicker", "공지 재조회 실패", it) },
    )
    val notices: StateFlow<List<SiteNotice>> = noticeRefresher.visible
    private val _tiles = MutableStateFlow<List<HubTile>>(emptyList())
    val tiles: StateFlow<List<HubTile>> = _tiles

    private val _languages = MutableStateFlow<List<LanguageOption>>(emptyList())
    val languages: StateFlow<List<LanguageOption>> = _languages

    private val _themeMode = MutableStateFlow(ThemeMode.Auto)
    val themeMode: StateFlow<ThemeMode> = _themeMode
    fun setThemeMode(mode: ThemeMode) { _themeMode.value = mode }

    private val _orders = MutableStateFlow<List<GuestOrder>>(emptyList())
    val orders: StateFlow<List<GuestOrder>> = _orders

    // 주문 이력 조회 중 여부.
    private val _ordersLoading = MutableStateFlow(false)
    val ordersLoading: StateFlow<Boolean> = _ordersLoading

    private val _products = MutableStateFlow<List<CatalogProduct>>(emptyList())
    val products: StateFlow<List<CatalogProduct>> = _products

    /** 카테고리 트리 전체(탭은 [categories] 최상위만). */
    private val _allCategories = MutableStateFlow<List<Category>>(emptyList())
    val allCategories: StateFlow<List<Category>> = _allCategories

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories

    /** 선택된 **대** 카테고리 id. */
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId

    /** 카탈로그를 한 스토어로 한정하는 범위. null이면 전체. */
    private val _catalogStoreScope = MutableStateFlow<String?>(null)
    val catalogStoreScope: StateFlow<String?> = _catalogStoreScope
    fun setCatalogStoreScope(storeId: String?) { _catalogStoreScope.value = storeId }

    /** 선택된 브랜드 id. */
    private val _selectedBrandId = MutableStateFlow<String?>(null)
    val selectedBrandId: StateFlow<String?> = _selectedBrandId
    fun selectBrand(id: String) { _selectedBrandId.value = id }

    private val _brands = MutableStateFlow<List<kr.co.selraria.order.feature.catalog.Brand>>(emptyList())
    val brands: StateFlow<List<kr.co.selraria.order.feature.catalog.Brand>> = _brands

    private val _subCategories = MutableStateFlow<List<Category>>(emptyList())
    val subCategories: StateFlow<List<Category>> = _subCategories

    /** 허브 방문마다 한 칸씩 올라가는 카탈로그 에폭. */
    private val _catalogEpoch = MutableStateFlow(0)
    val catalogEpoch: StateFlow<Int> = _catalogEpoch

    /** 허브를 방문했다는 신호 — 카탈로그 에폭을 한 칸 올린다. */
    fun markHubVisited() { _catalogEpoch.value += 1 }

    /** 대 카테고리 탭 선택 — 소분류를 조회한다. null이면 소분류를 비운다. */
    fun selectCategory(id: String?) {
        _selectedCategoryId.value = id
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            _subCategories.value =
                if (id == null) emptyList() else categoryRepo.childrenOf(id)
        }
    }

    /** 장바구니 검증 실패 메시지. null이면 표시 안 함. */
    private val _validationMessage = MutableStateFlow<String?>(null)
    val validationMessage: StateFlow<String?> = _validationMessage

    /** 관리자가 화면에 보낸 전체화면 메시지. null이면 표시 안 함. */
    private val _adminMessage = MutableStateFlow<String?>(null)
    val adminMessage: StateFlow<String?> = _adminMessage
    fun showAdminMessage(message: String) { _adminMessage.value = message }
    fun dismissAdminMessage() { _adminMessage.value = null }

    /** 기기 일시정지 상태. */
    private val _devicePaused = MutableStateFlow(false)
    val devicePaused: StateFlow<Boolean> = _devicePaused
    fun setDevicePaused(paused: Boolean) { _devicePaused.value = paused }

    /** 무인 대기 제어. */
    val idle: IdleController

    /** 화면 표시시간 집계 — 라우트 전환을 여기로 흘린다. */
    private val screenTracker = ScreenTracker()

    /** 서버가 돌려준 원본 — 화면은 [inquiries]만 쓴다. */
    private var rawInquiries: List<RoomInquiry> = emptyList()

    /** 키오스크 화면용 문의 목록([InquiryVisibility] 통과분만). */
    private val _inquiries = MutableStateFlow<List<RoomInquiry>>(emptyList())
    val inquiries: StateFlow<List<RoomInquiry>> = _inquiries

    /** 아직 읽지 않은 답변 수 — 로컬에서 읽음 처리한 것은 뺀다. */
    val unreadAnswers: StateFlow<Int> =
        combine(_inquiries, InquiryAlertCenter.locallyRead) { list, read ->
            list.count { InquiryAnswerPolicy.isUnreadAnswer(it) && it.id !in read }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val readQueue = InquiryReadQueue()

    private val _adIndex = MutableStateFlow(0)
    val adIndex: StateFlow<Int> = _adIndex

    /** 번들 위반 안내 — 화면이 대화창을 띄운다. */
    private val _bundleAlert = MutableStateFlow<BundleRules.Violation?>(null)
    val bundleAlert: StateFlow<BundleRules.Violation?> = _bundleAlert
    fun dismissBundleAlert() { _bundleAlert.value = null }

    /** 필수 옵션 미선택 — 담기를 막고 선택 패널을 띄운다.
     *  값은 막힌 상품 id — 화면이 그 상품의 선택 패널을 연다. */
    private val _optionChoiceNeeded = MutableStateFlow<String?>(null)
    val optionChoiceNeeded: StateFlow<String?> = _optionChoiceNeeded
    fun consumeOptionChoiceNeeded() { _optionChoiceNeeded.value = null }

    /** 장바구니 번들 규칙 — 스토어→역할. 없는 스토어는 "A". */
    private var bundleRoles: Map<String, String> = emptyMap()

    init {
        // Idle handling only needs to know whether the cart has items. Entering idle refreshes
        // content, flushes tracking, stamps the idle time and resets voice prompts. Entering idle
        // also wipes personal data.
        idle = IdleController(
            scope = viewModelScope,
            hasCart = { cartStore.state.value.items.isNotEmpty() },
            onIdleEnter = {
                // Idle IN: 최신 콘텐츠로 갱신 → 광고에 최신 이미지·영상.
                refresh(SyncTrigger.AD_IDLE)
                // 직전 손님 이용행태를 대기 진입 시 바로 보낸다.
                tracker.flush()
                // 대기 진입 시각을 남긴다(IDLE_WAKE 때 경과 시간 계산).
                trackIdleEnter()
                // 음성 안내도 새 손님 몫으로 초기화한다.
                kr.co.selraria.order.feature.search.VoicePrompts.resetForNewGuest()
            },
            onClearPersonalData = {
                // 이전 손님 개인정보 즉시 파기.
                clearPersonalData()
            },
            onSessionEnd = { endGuestSession() },
        )
        // Screen-time tracking is cleared while checkout is active and restarts when checkout
        // ends. The idle timer is paused for the same span, so a guest paying never drops to idle.
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            kr.co.selraria.order.feature.payment.CheckoutViewModel.checkoutActiveFlow
                .collect { active ->
                    if (active) screenTracker.clear() else screenTracker.markStart()
                    if (active) idle.pause() else idle.resume()
                }
        }
        // 완료 화면 자동 복귀가 idle 진입보다 먼저 끝나야 한다 — 아니면 결제 내역이 화면에 남는다.
        check(DoneAutoReturn.returnsBefore(idle.idleTimeoutForDoneScreen())) {
            "완료 화면 자동 복귀(30000ms)가 idle 진입(${idle.idleTimeoutForDoneScreen()}ms)보다 늦다" +
                " — 그 사이 남의 결제 내역이 화면에 남는다"
        }

        // These global callbacks capture this view model. onCleared nulls them so nothing reaches
        // it after it is cleared.
        ContentRefreshHolder.refresh = { refresh(SyncTrigger.FCM) }
        ContentRefreshHolder.reloadOrders = { loadOrders() }
        ContentRefreshHolder.reloadInquiries = { loadInquiries() }
        // Inquiries are loaded once at start. Later loads come through the holder, the read pump
        // or an inquiry submit.
        loadInquiries()
        ContentRefreshHolder.reloadCatalog = { reloadCatalogFromCache() }
        // 공지 주기 재조회와 만료 순찰.
        viewModelScope.launch(AppErrorReport.handler("vm")) { noticeRefresher.runPeriodic() }
        viewModelScope.launch(AppErrorReport.handler("vm")) { noticeRefresher.watchExpiry() }
        // 1분마다 문의 표시 범위를 다시 거른다. 실패해도 순찰은 계속한다.
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            while (true) {
                // The delay comes first, so the first re-filter happens a minute after init.
                delay(60_000)
                runCatching { applyInquiryVisibility(fromServer = false) }
            }
        }
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            kr.co.selraria.order.core.network.DevicePushSync.reconcile(this)
        }
        startHubLoadLoop()

        // 서버 복구 신호 — 값이 바뀌면 허브를 다시 불러온다.
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            // The current value is captured before collecting, so the value the flow replays on
            // subscription does not trigger a reload. Only later changes do.
            var seen = kr.co.selraria.order.core.network.ServerRecovery.recoveries.value
            kr.co.selraria.order.core.network.ServerRecovery.recoveries.collect { n ->
                if (n == seen) return@collect
                seen = n
                requestHubReload("서버 복구")
            }
        }
        // 기기 인증 폐기/교체 신호 — 값이 바뀌면 허브를 다시 불러온다.
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            // Same pattern as the recovery signal. The starting value is taken as seen, so only a
            // change triggers a reload.
            var seen = kr.co.selraria.order.core.network.DeviceAuth.revocations.value
            kr.co.selraria.order.core.network.DeviceAuth.revocations.collect { n ->
                if (n != seen) {
                    seen = n
                    // 폐기/교체된 키의 옛 타일은 버린다 — 새 사이트 타일로 다시 채운다.
                    hubTileCache.clear()
                    requestHubReload("기기 인증 갱신")
                }
            }
        }
    }

    fun setLang(code: String) {
        val old = _lang.value
        // 크래시 자취 — 언어 전환이 장애 직전 동작일 수 있다.
        CrashRecorder.note("언어 $old → $code")
        // The font policy is set before the language value is emitted, so collectors reacting to
        // the new code already find the matching policy.
        AppFontPolicy.setActiveLang(code)
        _lang.value = code
        // Choosing the current language again neither resets voice prompts nor records a change.
        if (old != code) {
            VoicePrompts.resetForNewGuest()
        }
        if (old != code) {
            tracker.record(ActivityEventType.LANGUAGE_CHANGE, detail = GuestEvents.languageDetail(old, code))
        }
    }

    fun forceRefresh(trigger: SyncTrigger) { viewModelScope.launch(AppErrorReport.handler("vm")) { refresh(trigger) } }

    override fun onCleared() {
        ContentRefreshHolder.refresh = null
        ContentRefreshHolder.reloadOrders = null
        ContentRefreshHolder.reloadInquiries = null
        ContentRefreshHolder.reloadCatalog = null
        super.onCleared()
    }

    // 손님 개인정보·선택 상태를 지운다.
    private fun clearPersonalData() {
        // 성인 확인도 함께 잠근다 — 다음 손님은 다시 인증.
        kr.co.selraria.order.feature.catalog.AdultGate.lock()
        _validationMessage.value = null
        _adminMessage.value = null
        _selectedCategoryId.value = null
        guestContact.clear()
        cutleryChoice.reset()
    }

    /** 손님 이용행태·광고 노출 배치를 즉시 전송. */
    suspend fun flushActivityEvents() { tracker.flushOnce(); adImpressions.flushOnce() }

    // --- 운영 리포트 계측 트리거 — 라우트 전환·탭·검색·체크아웃 단계를 기록한다.
    //     상세 내용은 모두 `GuestEvents`가 만든다. ---

    fun trackScreen(route: String?) {
        // A route change yields detail only when ScreenTracker closes a timed screen. Otherwise
        // nothing is recorded.
        screenTracker.onScreen(route)?.let {
            tracker.record(ActivityEventType.SCREEN_VIEW, detail = it)
        }
    }

    /** 메뉴 탭. [pos]=위치(선택). */
    fun trackMenuTap(menu: String, pos: Int? = null) {
        tracker.record(ActivityEventType.MENU_TAP, detail = GuestEvents.tapDetail("menu", menu, pos))
    }

    /** 준비중 항목 탭. */
    fun trackComingSoonTap(item: String) {
        tracker.record(ActivityEventType.COMING_SOON_TAP, detail = GuestEvents.tapDetail("item", item, null))
    }

    /** 카테고리 탭. [pos]=위치(선택). */
    fun trackCategoryTap(categoryId: String, pos: Int? = null) {
        tracker.record(ActivityEventType.CATEGORY_TAP, detail = GuestEvents.tapDetail("category", categoryId, pos))
    }

    /** 검색 실행. 상세가 만들어지지 않으면 기록하지 않는다. */
    fun trackSearch(
        query: String,
        mode: String,
        hits: Int,
        vocabulary: Collection<String>,
    ) {
        // A null detail means the search is not recorded at all.
        val d = GuestEvents.searchDetail(query, mode, hits, vocabulary) ?: return
        tracker.record(ActivityEventType.SEARCH, detail = d)
    }

    /** 검색 결과 카드 탭 — 몇 번째를 눌렀는지. */
    fun trackSearchPick(
        rank: Int,
        storeId: String?,
        productId: String?,
        query: String = "",
        mode: String = "text",
        vocabulary: Collection<String> = emptyList(),
    ) {
        tracker.record(
            ActivityEventType.SEARCH_PICK,
            storeId = storeId,
            productId = productId,
            detail = GuestEvents.searchPickDetail(rank, query, mode, vocabulary),
        )
    }

    /** 결제 화면 단계([step])와 사유([reason], 선택). */
    fun trackCheckoutStep(step: String, reason: String? = null) {
        tracker.record(
            ActivityEventType.CHECKOUT_STEP,
            detail = GuestEvents.checkoutDetail(step, reason),
        )
    }

    // 마지막 광고 id — IDLE_WAKE 때 손님이 마지막으로 본 광고.
    @Volatile private var lastAdShown: String? = null
    fun noteAdShown(adId: String) { lastAdShown = adId }

    // 대기 진입 시각 — IDLE_WAKE 때 대기 시간을 계산한다.
    @Volatile private var idleSince: Long? = null

    /** Idle IN — 진입 시각 기록. */
    fun trackIdleEnter() { idleSince = System.currentTimeMillis() }

    /** Idle OUT — 화면 체류 집계를 다시 시작하고 대기 시간과 마지막 광고를 기록한다. */
    fun trackIdleWake() {
        // Null when no idle entry was stamped. The stamp is cleared, so a second wake has no
        // duration.
        val sinceMs = idleSince?.let { System.currentTimeMillis() - it }
        idleSince = null
        screenTracker.markStart()
        tracker.record(ActivityEventType.IDLE_WAKE, detail = GuestEvents.idleWakeDetail(lastAdShown, sinceMs))
    }

    /** 상품 상세 진입. */
    fun trackProductView(storeId: String, productId: String) {
        // 손님 세션이 아직 없으면 여기서 시작한다.
        tracker.recordSessionStartIfNeeded()
        tracker.record(ActivityEventType.PRODUCT_VIEW, storeId = storeId, productId = productId)
    }

    // 손님 세션 종료 — 남은 장바구니는 만료로 기록하고 모든 손님 상태를 초기화한다.
    private fun endGuestSession() {
        // Leftover cart quantity is recorded as expired before the cart is cleared below. For
        // example, lines of 2 and 3 are recorded as quantity 5.
        if (cartStore.state.value.items.isNotEmpty()) {
            tracker.record(
                ActivityEventType.CART_EXPIRED,
                quantity = cartStore.state.value.items.sumOf { it.quantity },
            )
        }
        // SESSION_END is recorded before rotate(), so it belongs to the ending session. The flush
        // follows the rotation.
        tracker.record(ActivityEventType.SESSION_END, detail = screenTracker.endSession(_lang.value, "idle"))
        guestSession.rotate()
        tracker.flush()
        clearPersonalData()
        cartStore.clear()
        RecentHubMenu.reset()
        VoicePrompts.resetForNewGuest()
        _themeMode.value = ThemeMode.Auto
        // The font policy returns to the default language together with the language state,
        // matching what setLang does.
        AppFontPolicy.setActiveLang(defaultLang)
        _lang.value = defaultLang
    }

    // 허브 첫 적재 — 성공할 때까지 백오프로 재시도하고, 대기 중 kick이 오면 바로 다시 시도한다.
    private fun startHubLoadLoop() {
        // Resets the count that HubReloadDecision reads, so a restarted loop is judged from zero.
        hubLoopAttempt = 0
        hubRetryJob = viewModelScope.launch(AppErrorReport.handler("vm")) {
            var attempt = 0
            while (true) {
                // Checked before every attempt because another refresh (FCM, idle entry) may
                // already have loaded the hub during the previous wait.
                if (hubLiveLoaded) break
                val ok = refresh(SyncTrigger.BOOT)
                // Also stops when a concurrent refresh succeeded, even if this attempt failed.
                if (ok || hubLiveLoaded) break
                val delayMs = HubRetrySchedule.delayMs(attempt)
                // The first four failures log as "1/4" to "4/4". From attempt 4 on, the log shows
                // the next delay in whole seconds, for example 300000 ms is logged as 300.
                if (attempt < 4) {
                    Log.w("NuruHub", "첫 적재 실패 — 재시도 ${attempt + 1}/4")
                } else {
                    Log.w("NuruHub", "허브 적재 계속 실패 — ${attempt + 1}번째, ${delayMs / 1000}초 뒤 다시(최대 5분)")
                }
                attempt++
                hubLoopAttempt = attempt
                // 백오프 대기 *사이*에 kick이 오면 대기를 끊는다.
                withTimeoutOrNull(delayMs) { hubKick.receive() }
            }
        }
    }

    internal fun requestHubReload(reason: String) {
        // The action depends on three things: whether the hub has loaded, whether the loop job is
        // still active, and how many attempts it has made.
        when (HubReloadDecision.onTrigger(hubLiveLoaded, hubRetryJob?.isActive == true, hubLoopAttempt)) {
            HubReloadAction.NONE -> Unit
            HubReloadAction.KICK_NOW -> {
                Log.i("NuruHub", "$reason — 허브 바로 다시 불러오기")
                // trySend never suspends. Because the channel is conflated, a kick sent while the
                // loop is inside refresh stays pending and cuts the next backoff wait short.
                hubKick.trySend(Unit)
            }
            HubReloadAction.START_LOOP -> {
                Log.i("NuruHub", "$reason — 허브 다시 불러오기 시작")
                startHubLoadLoop()
            }
        }
    }

    fun onScreenResumed() {
        requestHubReload("화면 복귀")
    }

    var agentLoop: AgentLoop? = null
        set(value) {
            field = value
            // The holder is updated even for null, and a non-null loop is started as soon as it is
            // assigned.
            AgentLoopHolder.current = value
            value?.start()
        }

    // 실패는 보고하고 false — 취소만 그대로 던진다.
    private suspend fun refresh(trigger: SyncTrigger): Boolean =
        try {
            // Cancellation is rethrown rather than reported, so a cancelled scope ends the caller
            // instead of counting as a failed refresh. Any other throwable is reported under
            // "refresh:<trigger>" and becomes false, which the boot loop treats as a reason to
            // retry.
            refreshUnsafe(trigger)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppErrorReport.report("refresh:$trigger", e)
            false
        }

    // 전체 동기화 후 카탈로그·공지·허브·언어를 다시 읽는다. 허브 적재 성공 여부를 돌려준다.
    private suspend fun refreshUnsafe(trigger: SyncTrigger): Boolean = coroutineScope {
        // These fetches start before syncAll, so they overlap with the sync. Each is wrapped in
        // runCatching so that one failed request cannot cancel this coroutineScope and its sibling
        // jobs.
        val commandsJob = async { runCatching { agentLoop?.processCommands() } }
        val noticesJob = async { runCatching { api.notices() } }
        val hubJob = async { runCatching { api.hub() } }
        val languagesJob = async { runCatching { api.languages() } }
        runCatching { syncEngine.syncAll(trigger) }
        // The commands are awaited before strings and repositories are read below, so those reads
        // see the results of both syncAll and the commands.
        commandsJob.await()
        runCatching { strings.reload() }
        // These repository reads are not wrapped. A throw here leaves the coroutineScope, cancels
        // any fetches still running, and makes refresh return false.
        setAdSlides(adsRepo.slides())
        _products.value = catalogRepo.products()
        _categories.value = categoryRepo.topLevel()
        _allCategories.value = categoryRepo.all()
        _brands.value = storeRepo.brands()
        // If bundle roles fail to load, the map is empty and addToCart treats every store as role
        // "A".
        bundleRoles = runCatching { storeRepo.bundleRoles() }.getOrElse { emptyMap() }
        noticesJob.await()
            .onSuccess { noticeRefresher.accept(it) }
            .onFailure { Log.w("NuruTicker", "공지 조회 실패", it) }
        val hub = hubJob.await()
        hub.onSuccess { list ->
            _tiles.value = list
            // Once this is set, the boot loop stops on its next check, and later reload requests
            // are judged as already loaded.
            hubLiveLoaded = true
            hubTileCache.save(list)
            Log.i("NuruHub", "tiles=${list.size}")
        }
        // On failure, HubReloadDecision picks either cached tiles to show or null, which leaves
        // the current tiles untouched.
        hub.onFailure { e ->
            Log.e("NuruHub", "hub load failed: $e")
            // 실패 시 저장된 타일로 대신 보여줄지 정한다.
            HubReloadDecision.tilesOnFailure(_tiles.value, hubTileCache.load())?.let { cached ->
                _tiles.value = cached
                Log.w("NuruHub", "저장된 타일 ${cached.size}개로 표시")
            }
        }
        loadOrders()
        languagesJob.await()
            .onSuccess { list ->
                _languages.value = list.map { LanguageOption(it.code, it.nativeName, it.flagEmoji) }
            }
            .onFailure { Log.w("NuruLang", "language list failed: $it") }
        // Only the hub result decides success. Failures of notices, languages, orders or sync
        // alone never make the boot loop retry.
        hub.isSuccess
    }

    fun reloadCatalogFromCache() {
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            runCatching {
                setAdSlides(adsRepo.slides())
                _products.value = catalogRepo.products()
                _categories.value = categoryRepo.topLevel()
                _allCategories.value = categoryRepo.all()
                _brands.value = storeRepo.brands()
            }.onFailure { Log.e("NuruCatalog", "카탈로그 재적재 실패: $it") }
        }
    }

    fun loadOrders() {
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            // The loading flag drops on both success and failure. A failure while applying the
            // page is reported and leaves the previous orders in place.
            _ordersLoading.value = true
            runCatching { api.orders() }
                .onSuccess { page ->
                    runCatching { _orders.value = page.items }
                        .onFailure { AppErrorReport.report("orders", it) }
                }
                .onFailure { Log.e("NuruOrders", "orders load failed: $it") }
            _ordersLoading.value = false
        }
    }

    // 원본에서 지금 보여줄 문의만 골라 낸다. 서버 응답이 아니면 바뀐 때만 반영한다.
    private fun applyInquiryVisibility(fromServer: Boolean) {
        val visible = InquiryVisibility.visible(rawInquiries)
        // Timer passes publish only when the filtered list changed. Server fetches always publish
        // and always notify InquiryAlertCenter.
        if (!fromServer && visible == _inquiries.value) return
        _inquiries.value = visible
        InquiryAlertCenter.onInquiries(visible)
    }

    suspend fun submitInquiry(topic: String, body: String): Boolean =
        runCatching { api.submitInquiry(CreateInquiryRequest(topic, body, _lang.value)) }
            .onSuccess { loadInquiries() }
            .onFailure { Log.e("NuruInquiry", "문의 전송 실패: $it") }
            .isSuccess

    fun loadInquiries() {
        viewModelScope.launch(AppErrorReport.handler("vm")) { fetchInquiries() }
    }

    private suspend fun fetchInquiries(): Boolean =
        runCatching { api.inquiries() }
            .onSuccess {
                // The raw list is kept so the one-minute pass can re-filter it without a network
                // call.
                rawInquiries = it
                applyInquiryVisibility(fromServer = true)
                afterInquiriesFetched(it)
            }
            .onFailure { Log.w("NuruInquiry", "문의 조회 실패", it) }
            .isSuccess

    // 읽음 대기열을 아직 안 읽은 답변으로 좁히고, 처음 한 번은 로컬에서만 읽은 것을 다시 보낸다.
    private fun afterInquiriesFetched(list: List<RoomInquiry>) {
        runCatching {
            val policy = InquiryAnswerPolicy
            // The queue is narrowed to answers the server still reports as unread. Ids no longer
            // unread are never sent.
            readQueue.retainOnly(list.filter { policy.isUnreadAnswer(it) }.map { it.id }.toSet())
            // The resend check runs once per view model. It resends ids marked read locally that
            // the server still counts as unread.
            if (!resendChecked) {
                resendChecked = true
                val resend = policy.idsToResend(list, InquiryAlertCenter.locallyRead.value)
                if (resend.isNotEmpty() && readQueue.add(resend)) {
                    pumpRead()
                }
            }
        }
    }

    fun setInquiryWindowVisible(visible: Boolean) {
        inquiryWindowVisible = visible
        // Closing the window cancels a pending open-and-mark, so answers are not marked read after
        // the window is gone.
        if (!visible) {
            inquiryOpenJob?.cancel()
            inquiryOpenJob = null
        }
    }

    fun openInquiriesAndMarkRead() {
        // A repeated open replaces the earlier fetch-and-mark, so two never run in parallel.
        inquiryOpenJob?.cancel()
        inquiryOpenJob = viewModelScope.launch(AppErrorReport.handler("vm")) {
            fetchInquiries()
            markVisibleAnswersRead()
        }
    }

    fun setInquiryAnswersShown(shown: Boolean) {
        val wasShown = inquiryAnswersShown
        inquiryAnswersShown = shown
        // InquiryAnswerPolicy decides from the previous and new shown state plus window visibility
        // whether this change marks answers read.
        if (InquiryAnswerPolicy.markOnAnswersShownChange(wasShown, shown, inquiryWindowVisible)) {
            markAnswersRead()
        }
    }

    fun markVisibleAnswersRead() {
        // Marking from the window happens only when the policy allows it for the current window
        // and answers state.
        if (!InquiryAnswerPolicy.markFromWindow(inquiryWindowVisible, inquiryAnswersShown)) return
        markAnswersRead()
    }

    fun markAnswersRead() {
        val ids = InquiryAnswerPolicy.idsToMarkRead(_inquiries.value)
        if (ids.isEmpty()) return
        // The answers are marked read locally first, so unreadAnswers drops at once, before the
        // server confirms.
        InquiryAlertCenter.markReadLocally(ids)
        if (readQueue.add(ids)) {
            pumpRead()
        }
    }

    // 읽음 대기열의 다음 묶음을 서버로 보낸다. 실패하면 대기열이 정한 시간 뒤 다시 시도한다.
    internal fun pumpRead() {
        // A null result means there is no batch to send now, and nothing is launched.
        val batch = readQueue.begin() ?: return
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            var ok = false
            try {
                runCatching {
                    val res = api.markInquiriesRead(MarkReadRequest(batch))
                    // Turns a non-2xx response into a failure inside runCatching, so HTTP errors
                    // take the retry path too.
                    check(res.isSuccessful) { "inquiries/read HTTP ${res.code()}" }
                }.onSuccess { ok = true }
                    .onFailure {
                        Log.w("NuruInquiry", "읽음 처리 실패", it)
                        AppErrorReport.report("inquiry_read", it)
                    }
            } finally {
                // Runs on every path. The queue is always told whether the begun batch succeeded
                // or failed, so it is never left with an unsettled batch.
                if (ok) {
                    readQueue.succeeded(batch)
                } else {
                    // failed() returns the retry delay, or null for no retry. Cancelling the old
                    // timer keeps at most one retry pending.
                    readQueue.failed()?.let { retryMs ->
                        readRetryJob?.cancel()
                        readRetryJob = viewModelScope.launch(AppErrorReport.handler("vm")) {
                            delay(retryMs)
                            pumpRead()
                        }
                    }
                }
            }
            // Refetching before pumping again lets retainOnly drop answers the server now reports
            // as read before the next batch is taken.
            if (ok) {
                fetchInquiries()
                pumpRead()
            }
        }
    }

    fun setAdIndex(index: Int) { _adIndex.value = index }

    fun validateCart(onOk: () -> Unit) {
        val state = cartStore.state.value
        // An empty cart returns without a request and without calling onOk.
        if (state.items.isEmpty()) return
        viewModelScope.launch(AppErrorReport.handler("vm")) {
            runCatching {
                // The first line's storeId is sent for the whole request.
                val storeId = state.items.first().storeId
                api.validateCart(
                    kr.co.selraria.order.core.network.CartValidateRequest(
                        storeId,
                        state.items.map {
                            kr.co.selraria.order.core.network.CartValidateItem(it.productId, it.quantity, it.unitPrice)
                        },
                    )
                )
            }.onSuccess { _validationMessage.value = null; onOk() }
             .onFailure {
                 // 번역이 없으면 기본 한국어 문구를 띄운다.
                 _validationMessage.value =
                     strings.t("kiosk.error.cartValidation", _lang.value)
                         .takeIf { it != "kiosk.error.cartValidation" }
                         ?: "장바구니 검증에 실패했습니다. 다시 시도해주세요."
             }
        }
    }

    /** 카탈로그→장바구니. 상세 패널에서 고른 옵션을 함께 담는다.
     *  성인 확인·필수 옵션·번들 규칙 중 하나라도 막으면 담지 않고 false. */
    fun addToCart(
        p: CatalogProduct,
        selected: List<Pair<ProductOptionGroup, ProductOption>> = emptyList(),
        quantity: Int = 1,
    ): Boolean {
        // 성인 확인이 필요한 상품은 확인 전엔 담지 않는다.
        if (kr.co.selraria.order.feature.catalog.AdultCheck.blocksAdd(
                p, _allCategories.value, _brands.value,
            )
        ) return false
        // 필수 옵션 그룹 미선택이면 담기 거부 + 선택 패널 유도.
        if (kr.co.selraria.order.feature.catalog.Ui23Rules.missingRequiredOptions(p, selected)) {
            // The blocked product id tells the screen which option panel to open. The screen
            // resets it through consumeOptionChoiceNeeded.
            _optionChoiceNeeded.value = p.id
            return false
        }
        // Judged against the stores already in the cart. A store with no loaded role counts as
        // "A".
        val v = kr.co.selraria.order.feature.cart.BundleRules.judgeAdd(
            cartStore.state.value.storeIds, p.storeId,
        ) { bundleRoles[it] ?: "A" }
        if (v != null) {
            _bundleAlert.value = v                       // 번들 위반 대화창
            tracker.record(                              // 어느 상품에서 막혔는지 기록
                ActivityEventType.CART_BLOCKED_BUNDLE,
                storeId = p.storeId, productId = p.id,
                detail = mapOf("reason" to v.name),
            )
            return false
        }
        val chosen = selected.map { (g, o) -> SelectedOption(g.groupId, o.optionId, o.nameI18n, o.price) }
        val items = cartStore.state.value.items
        // 재고를 관리하는 브랜드만 현재 재고를 함께 담는다.
        val quota = if (brands.value.find { it.id == p.storeId }?.managesStock == true) p.currentStock else null
        // The totals before and after the add go to DetailAddClose, which decides the return value
        // from how total quantity changed, not from the quantity asked for.
        val itemsBeforeQty = items.sumOf { it.quantity }

        cartStore.add(
            kr.co.selraria.order.feature.cart.CartItem(
                p.id, p.storeId, p.nameI18n, p.sellPrice, quantity.coerceAtLeast(1), chosen,
                p.taxType, p.imageUrl, quota,
            )
        )

        tracker.recordSessionStartIfNeeded()
        tracker.record(
            ActivityEventType.CART_ADD,
            storeId = p.storeId, productId = p.id, quantity = quantity.coerceAtLeast(1),
        )
        val itemsAfterQty = cartStore.state.value.items.sumOf { it.quantity }

        return kr.co.selraria.order.feature.catalog.DetailAddClose.added(
            false,
            itemsBeforeQty,
            itemsAfterQty,
        )
    }

    fun changeCartLineQuantity(lineKey: String, delta: Int) {
        // An unknown line key changes nothing and records nothing.
        val item = cartStore.state.value.items.firstOrNull { it.lineKey == lineKey } ?: return
        // The result may drop to zero or below. It is then recorded as CART_REMOVE with quantity
        // 0. For example, 2 with delta -3 gives -1, which is recorded as 0.
        val nextQuantity = item.quantity + delta
        cartStore.updateQuantity(lineKey, nextQuantity)
        tracker.record(
            if (nextQuantity <= 0) ActivityEventType.CART_REMOVE else ActivityEventType.CART_QTY_CHANGE,
            storeId = item.storeId,
            productId = item.productId,
            quantity = nextQuantity.coerceAtLeast(0),
        )
    }

    companion object
}
