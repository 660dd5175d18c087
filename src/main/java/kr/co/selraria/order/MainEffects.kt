package kr.co.selraria.order

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kr.co.selraria.order.core.design.ThemeMode
import kr.co.selraria.order.core.design.ThemeSchedule
import kr.co.selraria.order.core.sync.SyncTrigger
import kr.co.selraria.order.feature.agent.AgentLoop
import kr.co.selraria.order.feature.agent.AndroidDeviceControl
import kr.co.selraria.order.feature.agent.PrefsRebootMarkerStore
import kr.co.selraria.order.feature.agent.RetrofitAgentApi
import kr.co.selraria.order.feature.agent.SilentAppUpdater
import kr.co.selraria.order.feature.diagnostics.AppErrorReport
import kr.co.selraria.order.feature.diagnostics.RunState
import kr.co.selraria.order.feature.guard.DeviceGuard
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.payment.PaymentPort

/**
 * MainScreen 이 띄워 두는 백그라운드 일들:
 * 망 복귀 복구, 유휴 진입 때 보류 주문·취소 재시도, OS 야간 모드 맞추기, 화면 복귀 때 허브 재적재,
 * 에이전트 루프(하트비트·원격 명령·하루 1회 재부팅·자동 업데이트).
 */
@Composable
internal fun MainEffects(
    activity: MainActivity,
    vm: RoomOrderViewModel,
    adminVm: KioskAdminViewModel,
    checkoutVm: CheckoutViewModel,
    paymentPort: PaymentPort,
    themeMode: ThemeMode,
    now: Long,
) {
    // 망이 돌아오면 미제출 주문·취소 재제출, 밀린 ack, 전체 재조회, 버전 확인.
    LaunchedEffect(checkoutVm, vm) { collectReconnects(checkoutVm, vm) }
    // 유휴에 들어갈 때마다 보류 중인 주문·취소를 다시 보낸다.
    LaunchedEffect(vm, checkoutVm) { PendingRetryWatcher(vm, checkoutVm).apply { watch() } }

    // 앱의 밝음/어둠을 OS 야간 모드에도 맞춘다(같은 값이면 NightModeSync 가 건너뛴다).
    val hour = remember(now) { Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY) }
    // The hour only changes when `now` does, so a theme switch waits for the next `now` update.
    val dark = ThemeSchedule.resolve(themeMode, hour)
    // Keyed on the resolved value, so it runs only when dark actually flips.
    LaunchedEffect(dark, activity) { NightModeApplier(dark, activity).applyNightMode() }

    // 화면에 돌아올 때마다(resume) 허브를 다시 불러오게 한다.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.onScreenResumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // 에이전트 루프 — 이 화면이 떠 있는 동안 돈다. vm.agentLoop 에 넣는 순간 기동한다.
    // 단말 id(세션이 알려 준다)를 알고 나서 띄운다: id 없이는 heartbeat 도 ack 도 건너뛰어진다.
    val sessionTabletId by adminVm.tabletId.collectAsState()
    // Either source is enough: the session's id or the one already stored on the device.
    val tabletKnown = sessionTabletId != null || activity.keyStore.tabletId != null
    // Any key change tears down the running loop and builds a fresh one with a new scope.
    DisposableEffect(activity, vm, adminVm, checkoutVm, paymentPort, tabletKnown) {
        // No loop and no scope until an id is known. The empty disposer keeps the effect's
        // contract.
        if (!tabletKnown) return@DisposableEffect onDispose {}
        // SupervisorJob keeps one failed child from cancelling the rest. Uncaught errors go to the
        // "agent" report handler.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + AppErrorReport.handler("agent"))
        val loop = buildAgentLoop(scope, activity, vm, adminVm, checkoutVm, paymentPort)
        vm.agentLoop = loop
        onDispose {
            // Clears the field only if it still holds this loop, so a loop stored later is never
            // dropped.
            if (vm.agentLoop === loop) vm.agentLoop = null
            // Cancelling the scope stops every coroutine the loop started on it.
            scope.cancel()
        }
    }
}

/** 원격 명령마다 이 앱에서 실제로 하는 일을 이어 붙인 에이전트 루프. */
private fun buildAgentLoop(
    scope: CoroutineScope,
    activity: MainActivity,
    vm: RoomOrderViewModel,
    adminVm: KioskAdminViewModel,
    checkoutVm: CheckoutViewModel,
    paymentPort: PaymentPort,
): AgentLoop {
    // The application context is used so the long-lived loop does not hold the activity.
    val ctx = activity.applicationContext
    val keyStore = activity.keyStore
    return AgentLoop(
        scope = scope,
        api = RetrofitAgentApi(vm.api) { keyStore.tabletId },
        device = AndroidDeviceControl(
            ctx,
            pendingCounts = { checkoutVm.pendingOrderCounts() },
            pendingCancelCounts = { checkoutVm.cancelQueue.counts() },
        ),
        // force_sync: 전체 동기화 후 허브·공지·카탈로그를 다시 읽는다(기다리지 않는다 — 그 갱신도 명령을 가져간다).
        onSyncCommand = { vm.forceRefresh(SyncTrigger.MANUAL) },
        // lock/unlock: 관리자 시트의 잠금 단추와 같다 — 풀면 감시를 쉬고 화면 고정도 푼다.
        onKioskLock = { lock ->
            DeviceGuard.setPaused(ctx, !lock)
            adminVm.setKioskLocked(lock)
            if (lock) true else activity.releaseScreenPinIfAny()
        },
        onPause = { paused ->
            vm.setDevicePaused(paused)
            true
        },
        // wake_screen: 대기 화면(광고)을 걷고 손님 화면으로 — 화면 터치와 같다.
        onWakeScreen = {
            vm.idle.wake()
            true
        },
        isIdle = { vm.idle.isIdle.value },
        hasCart = { vm.cartStore.state.value.items.isNotEmpty() },
        // 0 = 재부팅 기록 없음.
        loadLastRebootDay = { keyStore.lastRebootDay.takeIf { it > 0 } },
        saveLastRebootDay = { keyStore.lastRebootDay = it },
        logWarn = { message, error -> Log.w("AgentLoop", message, error) },
        onVanCancel = { orderId -> VanCancelStep(vm, checkoutVm, paymentPort)(orderId) },
        onSetBrightness = { level -> activity.applyRemoteBrightness(level) },
        onSetVolume = activity::applyRemoteVolume,
        onShowMessage = { message ->
            vm.showAdminMessage(message)
            true
        },
        onUpdateApp = { AppUpdateCheck(vm, activity).check() },
        fetchLatestRelease = { LatestReleaseLookup(scope, vm).lookup() },
        canSilentInstall = { SilentAppUpdater(ctx).canInstallUnattended() },
        flushActivityEvents = { vm.flushActivityEvents() },
        ackStore = vm.pendingAckStore,
        rebootMarkers = PrefsRebootMarkerStore(ctx),
        bootWallMillis = { RunState.bootWall() },
    )
}

/**
 * set_brightness: 창 밝기를 level(0~100)%로 둔다. 원격으로 정한 밝기는 시간대 자동 밝기보다 우선한다
 * ([MainActivity.remoteBrightnessSet]). 푸시로 온 명령은 IO 스레드에서 돌므로 창은 UI 스레드에서 바꾼다.
 */
private fun MainActivity.applyRemoteBrightness(level: Int): Boolean = runCatching {
    // Example: level 40 gives 0.4f, and 150 is clamped to 100, giving 1.0f.
    runOnUiThread { window.attributes = window.attributes.apply { screenBrightness = level.coerceIn(0, 100) / 100f } }
    // This flag keeps the remote value ahead of time-based automatic brightness.
    remoteBrightnessSet = true
}.onFailure { Log.w("Brightness", "원격 밝기 실패", it) }.isSuccess
