/*
 * Decides what is layered over the navigation graph and which dialogs can open. rememberMainGates
 * picks at most one gate from three facts: whether a tablet key is stored, whether the session has
 * a room, and which setup permissions are missing. MainOverlays then combines that gate with the
 * idle, paused and current-route state to compose each layer, and later calls draw on top of
 * earlier ones. recheckKey is the single path that turns a stored or removed key into a gate
 * change, and a newly present key reloads the session, the hub and the inquiries. The inquiry
 * window's open flag belongs to the caller and is closed here when the device goes idle.
 */
package kr.co.selraria.order

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.BadgeTone
import kr.co.selraria.order.core.design.component.LogoVersionBubblePopup
import kr.co.selraria.order.core.design.component.NetworkBanner
import kr.co.selraria.order.core.design.component.NuruBadge
import kr.co.selraria.order.core.design.component.NuruDialog
import kr.co.selraria.order.core.design.component.OrderAlertToast
import kr.co.selraria.order.core.design.component.PrimaryCta
import kr.co.selraria.order.core.network.DeviceAuth
import kr.co.selraria.order.core.network.NetworkMonitor
import kr.co.selraria.order.core.notify.GuestAlertCenter
import kr.co.selraria.order.feature.agent.AccessibilityAgent
import kr.co.selraria.order.feature.cart.BundleAlertPopup
import kr.co.selraria.order.feature.diagnostics.EvaCrashBanner
import kr.co.selraria.order.feature.hub.HubNav
import kr.co.selraria.order.feature.idlead.CartExpiryWarning
import kr.co.selraria.order.feature.idlead.IdleAdScreen
import kr.co.selraria.order.feature.kioskadmin.AdminGate
import kr.co.selraria.order.feature.kioskadmin.KioskAdminSheet
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.kioskadmin.PinDialog
import kr.co.selraria.order.feature.provisioning.HomeLauncher
import kr.co.selraria.order.feature.provisioning.ProvisioningScreen
import kr.co.selraria.order.feature.provisioning.ProvisioningState
import kr.co.selraria.order.feature.provisioning.ProvisioningViewModel
import kr.co.selraria.order.feature.provisioning.RoomAssignmentScreen
import kr.co.selraria.order.feature.provisioning.SetupGateScreen
import kr.co.selraria.order.feature.provisioning.SetupPermission

/** 등록 화면이 서버에 등록 여부를 다시 묻는 간격. */
private const val PROVISION_POLL_MS = 10_000L

/** 로고 자리(허브 머리줄의 사이트 이름 쪽) — 탭하면 버전 말풍선, 길게 누르면 관리자 화면. */
private val LOGO_ZONE_WIDTH = 400.dp
/**
 * Also used as the version bubble's offset, so the bubble opens just below the touch zone.
 */
private val LOGO_ZONE_HEIGHT = 100.dp

/** 허브 앞에 세우는 관문 — 위에서부터 먼저 걸리는 하나만 보인다. */
internal enum class MainGate { Provisioning, RoomAssignment, Setup }

/**
 * 관문 상태. [current] 가 null 이면 허브(내비게이션 그래프)로 간다.
 *
 * @param missingSetup 빠진 설치 후 설정(접근성 → 기본 홈 → 다른 앱 위에 표시 순).
 * @param recheckKey 태블릿 키를 다시 읽는다(관리자 화면에서 키를 저장했을 때 등).
 */
internal class MainGates(
    val current: MainGate?,
    val missingSetup: List<SetupPermission>,
    val provisioning: ProvisioningViewModel,
    val recheckKey: () -> Unit,
)

/**
 * 허브 앞 관문을 고른다: 태블릿 키가 없으면 등록, 세션에 객실이 없으면 객실 배정, 빠진 설정이 있고
 * 건너뛰지 않았으면 설정 안내. 빠진 설정은 창 포커스가 돌아올 때마다([MainActivity.setupTick]) 다시 본다.
 */
@Composable
internal fun rememberMainGates(
    activity: MainActivity,
    vm: RoomOrderViewModel,
    adminVm: KioskAdminViewModel,
): MainGates {
    /**
     * The key store is read directly by the gate logic; keyPresent only mirrors it and is
     * refreshed through recheckKey.
     */
    val keyStore = activity.keyStore
    /**
     * Obtained through Hilt for the current owner, then carried inside MainGates so the gate
     * screens share one instance.
     */
    val provisioning: ProvisioningViewModel = hiltViewModel()
    /**
     * Remembered per activity and seeded from the stored key, so the first frame already picks the
     * right gate.
     */
    val keyPresent = remember(activity) { mutableStateOf(keyStore.tabletKey != null) }
    /**
     * Writing the same Boolean again does not cause a recomposition, so repeated rechecks are
     * cheap.
     */
    val recheckKey: () -> Unit = remember(keyPresent) { { keyPresent.value = keyStore.tabletKey != null } }
    // 인증 거절이 이어지면 키가 지워진다 — 그때 등록 화면으로 돌아간다.
    LaunchedEffect(keyPresent) { DeviceAuth.revocations.collect { recheckKey() } }
    // 등록 확인이 키를 저장하면 다음 관문으로.
    val provisionState by provisioning.state.collectAsState()
    /**
     * Runs on every provisioning state change, so a key saved during a registration check moves
     * the device past the gate.
     */
    LaunchedEffect(provisionState) { recheckKey() }
    // 키가 새로 생기면 이 단말의 세션(사이트·객실)과 허브, 문의 목록을 다시 받는다.
    LaunchedEffect(keyPresent) {
        // drop(1) skips the value present at start and filter passes only true, so the reloads run
        // on each later change from false to true; a device that starts with a key does not reload
        // here.
        snapshotFlow { keyPresent.value }.drop(1).filter { it }.collect {
            // The session is reloaded first, then the hub, then the inquiries, and each step is
            // named for this event.
            adminVm.loadSession()
            vm.requestHubReload("단말 등록")
            vm.loadInquiries()
        }
    }
    /**
     * Only an explicit false shows the room gate; null (not known yet) lets the device continue.
     */
    val roomAssigned by adminVm.roomAssigned.collectAsState()
    val setupTick = activity.setupTick
    /**
     * Re-evaluated when setupTick, key presence or room assignment changes, and not on every
     * recomposition.
     */
    val missing = remember(setupTick, keyPresent.value, roomAssigned) { missingSetupPermissions(activity) }
    /**
     * The first matching branch wins; with no key and no room, for example, the result is
     * Provisioning, and the room gate appears only after a key exists.
     */
    val current = when {
        !keyPresent.value -> MainGate.Provisioning
        roomAssigned == false -> MainGate.RoomAssignment
        // Skipping hides the setup gate even though the list of missing permissions is not empty.
        !activity.setupSkipped && missing.isNotEmpty() -> MainGate.Setup
        else -> null
    }
    /**
     * The missing list goes into the result even when another gate or no gate is current.
     */
    return MainGates(current, missing, provisioning, recheckKey)
}

/**
 * 내비게이션 그래프 위에 겹치는 것들(아래에서 위로): 허브의 문의 버튼, 장바구니 만료 경고, 일시정지 화면,
 * 대기 광고, 허브 앞 관문, 로고 자리, 크래시 배너, 오프라인 배너, 주문 알림.
 * 창으로 뜨는 것: 묶음 제한 안내, 문의 창·답변 알림, 관리자 안내문, 관리자 PIN·관리 시트.
 */
@Composable
internal fun MainOverlays(
    gates: MainGates,
    activity: MainActivity,
    vm: RoomOrderViewModel,
    adminVm: KioskAdminViewModel,
    nav: NavHostController,
    inquiryOpen: MutableState<Boolean>,
    lang: String,
    t: (String, String) -> String,
    onShowOverlay: () -> Unit,
) {
    val isIdle by vm.idle.isIdle.collectAsState()
    val paused by vm.devicePaused.collectAsState()
    val gate = gates.current
    // Ads need no gate, no pause and idle; guestVisible is the same test with not idle, so at most
    // one of the two is true.
    val showAds = gate == null && !paused && isIdle
    val guestVisible = gate == null && !paused && !isIdle
    val entry by nav.currentBackStackEntryAsState()
    // A missing back-stack entry counts as not on the hub.
    val onHub = entry?.destination?.route == HubNav.HUB

    // 대기에서 깨어나면(광고 터치·화면 터치) 깨어남을 한 번 기록한다. 관문·일시정지 중의 터치는 세지 않는다.
    val blocked = rememberUpdatedState(gate != null || paused)
    // Keyed on vm only; blocked is read through rememberUpdatedState, so the collector sees the
    // latest gate or pause without restarting.
    LaunchedEffect(vm) {
        // Seeded with the current value, so the first emission compares against the present state
        // and is not counted as a wake.
        var wasIdle = vm.idle.isIdle.value
        vm.idle.isIdle.collect { idleNow ->
            if (wasIdle && !idleNow && !blocked.value) vm.trackIdleWake()
            // Updated after the check on each emission, so only a change from idle to awake is
            // counted.
            wasIdle = idleNow
        }
    }
    // 대기에 들어가면 앞 손님의 문의 창과 안내창을 닫는다.
    LaunchedEffect(isIdle) {
        // On entering idle, the previous guest's inquiry window and bundle alert are closed;
        // nothing is changed on waking.
        if (isIdle) {
            inquiryOpen.value = false
            vm.dismissBundleAlert()
        }
    }

    // The inquiry button appears only on the hub route while a guest is using the screen.
    if (guestVisible && onHub) {
        val unread by vm.unreadAnswers.collectAsState()
        InquiryEntry(unread, t) { inquiryOpen.value = true }
    }
    if (guestVisible) {
        val secondsLeft by vm.idle.cartWarningSecondsLeft.collectAsState()
        // A null countdown means there is no warning to show; touching the warning resets the idle
        // timer.
        secondsLeft?.let { CartExpiryWarning(count = it, onTouch = vm.idle::touch, resolve = t) }
    }
    // The pause screen is covered by any gate, because gates are composed after it.
    if (gate == null && paused) DevicePausedScreen(t)
    if (showAds) {
        val slides by vm.slides.collectAsState()
        val adIndex by vm.adIndex.collectAsState()
        // Each shown ad is reported twice: once to the view model and once to the impression
        // recorder.
        IdleAdScreen(
            slides = slides,
            index = adIndex,
            onIndexChange = vm::setAdIndex,
            onAdShown = { adId ->
                vm.noteAdShown(adId)
                vm.adImpressions.record(adId)
            },
            onAdBroken = vm::reportAdBroken,
            onWake = vm.idle::wake,
            resolve = t,
        )
    }
    // The gate screen is composed after the pause and ad layers, so it covers both.
    when (gate) {
        MainGate.Provisioning -> ProvisioningGate(gates.provisioning, t)
        MainGate.RoomAssignment -> RoomAssignmentGate(gates.provisioning, adminVm, lang, t)
        // Skipping sets the activity flag read by rememberMainGates, then calls onShowOverlay.
        MainGate.Setup -> GateSurface {
            SetupGateScreen(
                missing = gates.missingSetup,
                onOpen = { openSetupSettings(activity, it) },
                onSkip = {
                    activity.setupSkipped = true
                    onShowOverlay()
                },
                t = t,
            )
        }
        // With no gate, the navigation graph underneath stays reachable.
        null -> Unit
    }
    // Long-press admin access stays reachable on every gate and on the hub, but not during ads or
    // on the pause screen.
    if (gate != null || (guestVisible && onHub)) LogoZone(onLongPress = adminVm::requestAdmin)
    // During ads both the crash banner and the offline banner are left out.
    if (!showAds) EvaCrashBanner()
    val online by NetworkMonitor.online.collectAsState()
    if (!online && !showAds) NetworkBanner(localize = t)
    // The order toast is left out while any gate is shown.
    if (gate == null) {
        val orderAlert by GuestAlertCenter.current.collectAsState()
        orderAlert?.let { OrderAlertToast(it, translate = t) }
    }

    // ── 창으로 뜨는 것들 ──
    if (guestVisible) {
        val bundleAlert by vm.bundleAlert.collectAsState()
        bundleAlert?.let { BundleAlertPopup(it, onDismiss = vm::dismissBundleAlert, s = t) }
        // The window and the popup are mutually exclusive; an arriving answer alert waits while
        // the window is open.
        if (inquiryOpen.value) {
            InquiryWindow(vm, lang, t, onClose = { inquiryOpen.value = false })
        } else {
            InquiryAnswerPopup(onView = { inquiryOpen.value = true }, t = t)
        }
    }
    // The admin message is shown whenever no gate is up, even when the device is paused or idle.
    if (gate == null) {
        val adminMessage by vm.adminMessage.collectAsState()
        adminMessage?.let { AdminMessageDialog(it, onDismiss = vm::dismissAdminMessage, t = t) }
    }
    // Composed last and in every state, so the PIN dialog and the admin sheet open above gates,
    // ads and the pause screen.
    AdminDialogs(activity, adminVm, gates, t)
}

/** 등록 화면 — 서버가 이 단말(ANDROID_ID)을 알 때까지 주기적으로 다시 묻는다. */
@Composable
private fun ProvisioningGate(provisioning: ProvisioningViewModel, t: (String, String) -> String) {
    // The first check runs at once and then every PROVISION_POLL_MS (10 s); the loop stops when
    // this gate leaves composition.
    LaunchedEffect(provisioning) {
        while (true) {
            // No new check is started while one is still in Checking, so slow replies do not pile
            // up.
            if (provisioning.state.value != ProvisioningState.Checking) provisioning.checkRegistration()
            delay(PROVISION_POLL_MS)
        }
    }
    GateSurface { ProvisioningScreen(provisioning, t) }
}

@Composable
private fun RoomAssignmentGate(
    provisioning: ProvisioningViewModel,
    adminVm: KioskAdminViewModel,
    lang: String,
    t: (String, String) -> String,
) {
    // The session-loading flag drives the screen's checking indicator while loadSession runs.
    val checking by adminVm.sessionLoading.collectAsState()
    val roomNumber by adminVm.roomNumber.collectAsState()
    val roomNameI18n by adminVm.roomNameI18n.collectAsState()
    GateSurface {
        // The localized room name falls back to the room number, then to an empty string; a blank
        // result becomes null.
        RoomAssignmentScreen(
            androidId = provisioning.androidId,
            roomName = pickName(roomNameI18n, lang, roomNumber.orEmpty()).takeIf { it.isNotBlank() },
            isChecking = checking,
            onRecheck = adminVm::loadSession,
            localize = t,
        )
    }
}

/** 관문 화면의 바탕 — 아래 화면을 가리고(Surface 는 아래로 터치를 넘기지 않는다) 테마 글자색을 입힌다. */
@Composable
private fun GateSurface(content: @Composable () -> Unit) {
    // Fills the whole screen, so nothing under a gate can be seen or touched.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = NuruTheme.colors.surfacePage,
        contentColor = NuruTheme.colors.textPrimary,
    ) { content() }
}

/**
 * 빠진 설정의 시스템 설정 화면을 연다. 설정 화면이 앞을 덮는 동안 전면 감시가 주문 화면을 다시 띄우지
 * 않도록 먼저 감시를 쉬게 한다. 해당 화면을 열지 못하면 설정 최상위로.
 */
private fun openSetupSettings(activity: MainActivity, permission: SetupPermission) {
    // The guard is paused before the intent is sent, including the home-launcher branch, which
    // returns early.
    AccessibilityAgent.pauseGuard(activity)
    val intent = when (permission) {
        SetupPermission.Accessibility -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // The home-launcher case uses its own opener and returns, skipping the generic start and
        // its fallback below.
        SetupPermission.HomeLauncher -> return HomeLauncher.openSettings(activity)
        // The package URI opens the overlay permission page for this app rather than the general
        // list.
        SetupPermission.Overlay ->
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
    }
    // If the specific screen cannot be started, the top settings screen is tried; a second failure
    // is ignored.
    runCatching { activity.startActivity(intent) }
        .onFailure { runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } }
}

/** 원격 pause 명령 중의 화면 — 손님 조작을 막는다(Surface 가 터치를 받는다). resume 명령이 오면 걷힌다. */
@Composable
private fun DevicePausedScreen(t: (String, String) -> String) {
    // Full-screen Surface under any gate; the text stays centred inside 48dp margins.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = NuruTheme.colors.surfacePage,
        contentColor = NuruTheme.colors.textPrimary,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                t("kiosk.paused.title", "잠시 이용할 수 없습니다"),
                color = NuruTheme.colors.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Text(
                t("kiosk.paused.body", "점검 중입니다. 잠시 후 다시 이용해 주세요."),
                color = NuruTheme.colors.textSecondary,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/** 허브 오른쪽 아래의 문의 버튼 — 읽지 않은 답변 수를 배지로 보인다. */
@Composable
private fun InquiryEntry(unread: Int, t: (String, String) -> String, onOpen: () -> Unit) {
    // The full-size Box only positions the pill in the bottom-right corner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        Row(
            Modifier
                .padding(end = 36.dp, bottom = 20.dp)
                .height(52.dp)
                .clip(CircleShape)
                .border(1.dp, NuruTheme.colors.borderSubtle, CircleShape)
                .background(NuruTheme.colors.surfaceCard)
                .clickable(onClick = onOpen)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                t("kiosk.hub.inquiry", "문의하기"),
                color = NuruTheme.colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The badge is drawn only for a positive count, so 0 shows just the label.
            if (unread > 0) NuruBadge(text = unread.toString(), tone = BadgeTone.Brand)
        }
    }
}

/** 로고 자리 — 탭하면 버전 말풍선, 길게 누르면 관리자 진입. */
@Composable
private fun LogoZone(onLongPress: () -> Unit) {
    // Each tap increments the counter, and the popup reacts to the new value, so repeated taps
    // show the bubble again.
    var bubbleTick by remember { mutableIntStateOf(0) }
    Box(
        Modifier
            .size(LOGO_ZONE_WIDTH, LOGO_ZONE_HEIGHT)
            .pointerInput(onLongPress) {
                // pointerInput is keyed on onLongPress, so the gesture detector restarts with the
                // latest callback.
                detectTapGestures(onTap = { bubbleTick++ }, onLongPress = { onLongPress() })
            },
    ) {
        // The bubble is placed LOGO_ZONE_HEIGHT below the zone's top.
        LogoVersionBubblePopup(showTick = bubbleTick, offset = LOGO_ZONE_HEIGHT)
    }
}

/** 원격 show_message 안내문. */
@Composable
private fun AdminMessageDialog(message: String, onDismiss: () -> Unit, t: (String, String) -> String) {
    // Both the dialog's dismiss and the confirm button call the same onDismiss.
    NuruDialog(title = t("kiosk.admin.messageTitle", "안내"), onDismiss = onDismiss, width = 560.dp) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 20.dp)) {
            Text(message, color = NuruTheme.colors.textPrimary, fontSize = 17.sp)
            PrimaryCta(
                t("kiosk.common.confirm", "확인"),
                onDismiss,
                Modifier.fillMaxWidth().padding(top = 20.dp),
            )
        }
    }
}

/** 관리자 PIN → 관리 시트. 키가 없는 단말은 PIN 없이 바로 시트가 열린다([KioskAdminViewModel.requestAdmin]). */
@Composable
private fun AdminDialogs(
    activity: MainActivity,
    adminVm: KioskAdminViewModel,
    gates: MainGates,
    t: (String, String) -> String,
) {
    // Closed shows nothing, PinRequired asks for the PIN, and Open shows the sheet.
    val adminGate by adminVm.gate.collectAsState()
    when (adminGate) {
        AdminGate.Closed -> Unit
        AdminGate.PinRequired -> PinDialog(onVerify = adminVm::verifyPin, onDismiss = adminVm::close, t = t)
        AdminGate.Open -> {
            val tabletId by adminVm.tabletId.collectAsState()
            val kioskLocked by adminVm.kioskLocked.collectAsState()
            // The session's tablet id is preferred and the key store's value is used when it is
            // null.
            KioskAdminSheet(
                initialKey = adminVm.getTabletKey(),
                tabletId = tabletId ?: activity.keyStore.tabletId,
                kioskLocked = kioskLocked,
                onSaveKey = { key ->
                    adminVm.saveKey(key)
                    gates.recheckKey()
                },
                onForceSync = adminVm::forceSync,
                // 잠금을 풀면 화면 고정도 푼다 — 설정·바탕화면으로 나갈 수 있게.
                onToggleKiosk = {
                    if (kioskLocked) activity.releaseScreenPinIfAny()
                    adminVm.toggleKioskLocked()
                },
                onClose = adminVm::close,
                t = t,
            )
        }
    }
}
