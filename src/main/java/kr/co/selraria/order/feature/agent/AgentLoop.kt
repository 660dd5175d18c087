package kr.co.selraria.order.feature.agent

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kr.co.selraria.order.feature.diagnostics.DiagnosticsHolder
import kr.co.selraria.order.feature.diagnostics.HangState
import kr.co.selraria.order.feature.payment.KscatGate

/**
 * 백그라운드 관리 루프. 인스턴스화 후 [start]로 기동한다.
 *
 *  - 매 [heartbeatIntervalMs]마다 기기 상태를 실은 heartbeat를 송신하고,
 *    실패 시 [heartbeatRetryDelaysMs]로 같은 주기 안에서 재시도한다.
 *  - heartbeat 응답 hint가 요구할 때만 [AgentApiPort.pendingCommands]로 대기 명령을
 *    가져와 [execute]로 실행하고, 명령마다 결과를 ack한다.
 *  - 조건이 맞으면 하루 1회 자동 재부팅([DailyReboot]).
 *  - 신버전이 있고 유휴+빈 장바구니이면 자동 업데이트([AutoUpdate]).
 */
class AgentLoop(
    private val scope: CoroutineScope,
    private val api: AgentApiPort,
    private val device: DeviceControlPort,
    /** force_sync 명령 처리. */
    private val onSyncCommand: suspend () -> Unit = ignoreSyncCommand,
    /** lock_kiosk/unlock_kiosk 명령 처리. lock=true, unlock=false. */
    private val onKioskLock: (Boolean) -> Boolean = { false },
    /** wake_screen 명령 처리. */
    private val onWakeScreen: () -> Boolean = { false },
    /** pause/resume 명령 처리. param: paused(true/false). */
    private val onPause: (Boolean) -> Boolean = { false },
    /** 현재 유휴 여부. 자동 업데이트·재부팅 가드에 사용. */
    private val isIdle: () -> Boolean = { false },
    /** 현재 장바구니에 항목이 있는지(자동 업데이트·재부팅 가드). */
    private val hasCart: () -> Boolean = { false },
    /** 현재 시각(ms). */
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    /** 마지막 재부팅 기록일 로드. 기록이 없으면 null. */
    private val loadLastRebootDay: () -> Int? = noLastRebootDay,
    /** 재부팅 기록일 저장. 재부팅 직전 호출. */
    private val saveLastRebootDay: (Int) -> Unit = {},
    /** 실패를 로그에 남기되 루프는 계속. */
    private val logWarn: (String, Throwable?) -> Unit = { _, _ -> },
    /** van_cancel 명령. params["orderId"]. */
    private val onVanCancel: suspend (orderId: String) -> Boolean = refuseVanCancel,
    /** set_brightness 명령. level 0~100. */
    private val onSetBrightness: (Int) -> Boolean = { false },
    /** set_volume 명령. level 0~100. */
    private val onSetVolume: (Int) -> Boolean = { false },
    /** show_message 명령. params["message"] = 안내문. */
    private val onShowMessage: (message: String) -> Boolean = { false },
    /** 앱 업데이트 실행. 성공 시 true. */
    private val onUpdateApp: suspend () -> Boolean = skipAppUpdate,
    /** 최신 릴리스 조회. 모르면 null. */
    private val fetchLatestRelease: suspend () -> LatestRelease? = noLatestRelease,
    /** 무승인 설치 가능 여부. */
    private val canSilentInstall: () -> Boolean = { false },
    /** heartbeat 주기. 기본 30분(재시도 대기 합을 차감해 실효 간격이 일정). */
    private val heartbeatIntervalMs: Long = 30 * 60_000L,
    /** 행동 이벤트 전송. 매 tick 호출되며 실패해도 루프를 멈추지 않는다. */
    private val flushActivityEvents: suspend () -> Unit = skipActivityFlush,
    /** 결제 진행 중 여부. true면 명령 처리를 보류한다. */
    private val isPaymentInFlight: () -> Boolean = { KscatGate.inFlight },
    /** 결제창 명령의 결제 종료 대기 상한. 초과 시 ack failed("payment_window_busy"). */
    private val paymentWaitMaxMs: Long = 5 * 60_000L,
    /** command ack outbox 저장소. null이면 직접 ack한다. */
    private val ackStore: PendingAckStore? = null,
    private val ackFailureStatus: (Throwable) -> Int? = ::defaultAckFailureStatus,
    /** 업데이트 시도 기록 저장소. */
    private val updateAttempts: UpdateAttemptStore = InMemoryUpdateAttemptStore(),
    /** 업데이트 실패 보고. pinned = 실패 누적 10회 이상. */
    private val onUpdateReport: (pinned: Boolean, state: UpdateAttemptState) -> Unit = { _, _ -> },
    /** clear_cache 시 업데이트 산출물 정리. */
    private val onClearUpdateArtifacts: () -> Unit = {},
    /** heartbeat 실패 시 재시도까지의 대기(ms). */
    private val heartbeatRetryDelaysMs: List<Long> = HeartbeatResilience.RETRY_DELAYS_MS,
    /** tick과 heartbeat 1회의 시간 상한. 초과 시 기다리지 않고 다음으로 넘어간다. */
    private val tickTimeoutMs: Long = 2 * 60_000L,
    /** 재부팅 명령 마커 저장소. 재부팅 요청 시 기록 → 부팅 후 판정. */
    private val rebootMarkers: RebootMarkerStore = InMemoryRebootMarkerStore(),
    /** 현재 부팅 세션의 벽시계 기준(ms). */
    private val bootWallMillis: () -> Long = { 0L },
) {
    /** 명령 처리 직렬화. */
    private val commandMutex = Mutex()
    /** heartbeat 송신 직렬화. 주기 tick과 기회 heartbeat가 동시에 송신하지 않게 한다. */
    private val heartbeatMutex = Mutex()
    /** heartbeat 성공 횟수. OK 응답 시에만 증가. */
    @Volatile private var heartbeatOkCount: Long = 0L
    /** 기회 heartbeat([heartbeatIfStale]) 송신 횟수. */
    @Volatile var nudgesSent: Int = 0
        private set
    /** tick이 시간 상한으로 포기된 누적 횟수. */
    @Volatile var tickTimeouts: Int = 0
        private set
    /** 마지막 heartbeat 성공 시각. */
    @Volatile private var lastHeartbeatOkAt: Long = 0L
    /** 마지막 송신 시도 시각. */
    @Volatile private var lastHeartbeatAttemptAt: Long = 0L
    @Volatile private var lastHeartbeatFailed: Boolean = false

    private var job: Job? = null

    /**
     * heartbeat 결과 관찰 콜백 (ok, elapsedMs, error). 기본은 진단 로그에 기록한다.
     * error는 실패 시의 예외(성공 시 null).
     */
    var onHeartbeatResult: (ok: Boolean, elapsedMs: Long, error: Throwable?) -> Unit =
        { ok, elapsed, error ->
            DiagnosticsHolder.current
                ?.recordHeartbeat(ok, elapsed, error)
        }
    /** 마지막 재부팅 기록일. 첫 판정 때 저장소에서 로드. */
    private var lastRebootDay: Int? = null

    /** command ack는 저장소가 있으면 outbox로 전송한다. 저장소가 없으면 직접 ack한다. */
    private val ackQueue: PendingAckQueue? = ackStore?.let { store ->
        PendingAckQueue(
            store = store,
            send = { commandId, status, result -> api.ack(commandId, status, result) },
            statusOf = ackFailureStatus,
            log = { message -> logWarn(message, null) },
        )
    }

    /** heartbeat가 오래됐을 때만 즉시 송신한다. 이미 송신 중이면 건너뛴다. true=송신 성공. */
    suspend fun heartbeatIfStale(reason: String): Boolean {
        if (!HeartbeatResilience.shouldNudge(nowMillis(), lastHeartbeatOkAt, lastHeartbeatAttemptAt, lastHeartbeatFailed)) return false
        // A send already holding the mutex is skipped rather than waited on.
        if (heartbeatMutex.isLocked) return false  // 주기 heartbeat와 동시 송신 방지
        // Counts attempts, not successes.
        nudgesSent++
        logWarn("기회 heartbeat($reason)", null)
        return sendHeartbeatBounded()
    }

    /**
     * 화면 켜짐 등 기회 시점의 stale 보정. 호출자가 네트워크 I/O를 기다리지 않도록 [scope]에서 실행한다.
     */
    fun nudgeHeartbeat(reason: String) {
        // The outer runCatching guards launch itself. The inner one keeps heartbeat exceptions
        // from reaching the scope's handler.
        runCatching { scope.launch { runCatching { heartbeatIfStale(reason) } } }
    }

    /** 루프 기동. 이미 실행 중이면 무시한다. */
    fun start() {
        // A completed or cancelled job allows a restart.
        job?.takeIf { it.isActive }?.let { return }
        job = scope.launch {
            // 기동 시 밀린 ack 재전송, 대기 명령 처리, 자동 업데이트를 1회 시도한다.
            runCatching { flushAcks() }
            runCatching { processCommands() }
            runCatching { maybeAutoUpdate() }
            while (true) {
                // tick에서 heartbeat가 성공하지 못하면 같은 주기 안에서 재시도한다.
                var elapsed = 0L
                // An exception from the bounded tick counts as a failed heartbeat, so the retry
                // plan runs.
                if (!runCatching { runTickBounded() }.getOrDefault(false)) {
                    for (delayMs in HeartbeatResilience.retryPlan(heartbeatIntervalMs, heartbeatRetryDelaysMs)) {
                        delay(delayMs)
                        elapsed += delayMs
                        if (runCatching { retryHeartbeat() }.getOrDefault(false)) break
                    }
                }
                // 재시도로 기다린 만큼 다음 주기 대기에서 뺀다.
                delay((heartbeatIntervalMs - elapsed).coerceAtLeast(0L))
            }
        }
    }

    /**
     * tick을 [tickTimeoutMs] 안에서만 기다린다. 초과하면 tick을 취소하고 다음으로 넘어간다.
     *
     * @return 이번 tick에 heartbeat가 성공했는지.
     */
    internal suspend fun runTickBounded(): Boolean {
        val before = heartbeatOkCount
        runCatching { HangState.lastTickStartMs = nowMillis() }
        // The tick runs as a separate job in scope, so waiting on it can be cut off at
        // tickTimeoutMs. Cancellation is cooperative, so a tick blocked in non-suspending code may
        // keep running after the loop has moved on.
        val worker = scope.launch { runCatching { tick() } }
        val finished = withTimeoutOrNull(tickTimeoutMs) { runTickBoundedFinished(worker) }
        if (finished != true) {
            worker.cancel()
            tickTimeouts++
            logWarn("tick 시간 상한(${tickTimeoutMs}ms) 초과 — 기다리지 않고 다음으로", null)
            runCatching {
                HangState.tickTimeouts = tickTimeouts
                DiagnosticsHolder.current?.record(
                    "request_failed", "AGENT tick", tickTimeoutMs, "timeout",
                    detail = "tick_timeout n=$tickTimeouts",
                )
            }
        }
        runCatching { HangState.lastTickEndMs = nowMillis() }
        // True if heartbeatOkCount rose during this call. Any successful send in that window
        // counts, including a nudge or a send that succeeded before the tick timed out.
        return heartbeatOkCount > before
    }

    /** 재시도도 tick과 같은 시간 상한으로 송신한다. */
    internal suspend fun retryHeartbeat(): Boolean = sendHeartbeatBounded()

    private suspend fun sendHeartbeatBounded(): Boolean =
        withTimeoutOrNull(tickTimeoutMs) {
            // CancellationException is rethrown, not caught, so withTimeoutOrNull can still
            // abandon the send. Its own timeout then becomes null and so false. Any other failure
            // is logged and yields false.
            heartbeatMutex.withLock { runCatching { sendHeartbeat() }.onFailure { if (it is CancellationException) throw it; logWarn("heartbeat 재시도 실패", it) }.isSuccess }
        } ?: false

    /** 핵심 tick. 각 단계는 독립 격리 — 한 단계 예외가 다음 단계를 막지 않는다. */
    suspend fun tick() {
        val heartbeat = runCatching { heartbeatMutex.withLock { sendHeartbeat() } }.onFailure { logWarn("heartbeat 실패", it) }
        val hint = heartbeat.getOrNull()
        runCatching { maybeDailyReboot() }.onFailure { logWarn("재부팅 판정 실패", it) }
        runCatching { flushActivityEvents() }.onFailure { logWarn("행동 이벤트 전송 실패", it) }
        runCatching { flushAcks() }.onFailure { logWarn("명령 결과 재전송 실패", it) }

        // heartbeat 응답 hint가 가져오기를 요구할 때만 대기 명령을 처리한다.
        if (!HeartbeatHint.shouldPull(hint)) return
        runCatching { processCommands() }.onFailure { logWarn("대기 명령 가져오기 실패", it) }
    }

    /** heartbeat 1회 송신. 성공/실패를 기록하고 응답 hint를 돌려준다. */
    private suspend fun sendHeartbeat(): Int? {
        val startNanos = System.nanoTime()
        // Set before sending, so a failed or stalled attempt still updates the attempt time used
        // by shouldNudge.
        lastHeartbeatAttemptAt = nowMillis()
        try {
            val hint = sendHeartbeatInner()
            lastHeartbeatOkAt = nowMillis()
            lastHeartbeatFailed = false
            // runTickBounded compares this counter to decide whether a tick's heartbeat succeeded.
            heartbeatOkCount += 1L
            runCatching { HangState.lastHeartbeatOkMs = System.currentTimeMillis() }
            runCatching { onHeartbeatResult(true, (System.nanoTime() - startNanos) / 1_000_000L, null) }
            return hint
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            lastHeartbeatFailed = true
            runCatching { onHeartbeatResult(false, (System.nanoTime() - startNanos) / 1_000_000L, e) }
            throw e
        }
    }

    /** 기기 상태를 모아 heartbeat를 보낸다. 부가 정보 조회 실패는 null로 싣는다. */
    private suspend fun sendHeartbeatInner(): Int? {
        // Optional fields fall back to null on failure. The DeviceHealth fields below are not
        // wrapped, so a throw there fails the whole heartbeat.
        val wifiRssi = runCatching { WifiSignal.sanitize(device.wifiRssi()) }.getOrNull()
        // The timestamp is present only when an RSSI value is present. It is an ISO-8601 UTC
        // string.
        val wifiRssiAt = wifiRssi?.let { Instant.now().toString() }
        val orderCounts = runCatching { device.pendingOrderCounts() }.getOrNull()
        val cancelCounts = runCatching { device.pendingCancelCounts() }.getOrNull()
        // The result is ignored. This only attempts to restore accessibility before the state is
        // read.
        runCatching { device.ensureAccessibility() }
        return api.heartbeatWithHint(
            DeviceHealth(
                device.batteryLevel(),
                device.isCharging(),
                device.appVersion(),
                device.screenOn(),
                device.readerConnected(),
                device.networkType(),
                device.accessibilityEnabled(),
                device.lockTaskState(),
                device.manufacturer(),
                device.model(),
                device.androidVersion(),
                device.ipAddress(),
                wifiRssi,
                wifiRssiAt,
                device.lastPushReceivedAt(),
                device.lastPushType(),
                orderCounts?.pending,
                orderCounts?.stranded,
                cancelCounts?.pending,
                cancelCounts?.stranded,
            )
        )
    }

    /**
     * 자동 업데이트: 무승인 설치가 가능하고 결제 중이 아니며 [AutoUpdate.shouldUpdate]가
     * 허락할 때만 [guardedUpdate]로 시도한다. 실패·미지원은 조용히 넘긴다.
     */
    suspend fun maybeAutoUpdate() {
        if (!canSilentInstall()) return
        if (isPaymentInFlight()) return
        val release = runCatching { fetchLatestRelease() }.getOrNull() ?: return
        if (!AutoUpdate.shouldUpdate(
                currentVersion = device.appVersion(),
                latestVersion = release.versionName,
                canInstall = true,
                isIdle = isIdle(),
                hasCart = hasCart(),
                paymentInFlight = false,
                // 강제 릴리스이거나 최소 지원 버전 미달이면 강제 업데이트로 본다.
                isForced = release.isForced || release.isBelowMinimum(device.appVersionCode()),
                currentVersionCode = device.appVersionCode(),
                latestVersionCode = release.versionCode ?: release.minSupportedVersionCode
                    ?.takeIf { release.isBelowMinimum(device.appVersionCode()) },
            )
        ) return
        // Policy refusals and update failures are swallowed here. The failure is already recorded
        // by guardedUpdate.
        runCatching { guardedUpdate(release.versionName ?: UNKNOWN_TARGET) }
    }

    /**
     * [UpdateRetryPolicy]로 시도를 허가·기록한 뒤 업데이트를 실행한다. 허가되지 않거나 결제 중이면
     * 이유를 담은 예외를 던진다. 실패하면 실패를 기록하고 보고한다.
     */
    private suspend fun guardedUpdate(target: String): Boolean {
        val now = nowMillis()
        // Refusals throw. In the update_app command path the exception message becomes the ack
        // result.
        val allowed = when (val decision = UpdateRetryPolicy.decide(updateAttempts.load(), target, now)) {
            is UpdateDecision.Paused ->
                throw IllegalStateException(UpdateRetryPolicy.describe(decision.state, true))
            is UpdateDecision.DailyLimit ->
                throw IllegalStateException("update_daily_limit " + UpdateRetryPolicy.describe(decision.state, false))
            is UpdateDecision.TooSoon ->
                throw IllegalStateException(
                    "update_backoff(${decision.waitMillis / 60_000 + 1L}분 뒤) " +
                        UpdateRetryPolicy.describe(decision.state, false)
                )
            is UpdateDecision.Allowed -> decision.state
        }
        // Checked after the policy decision but before begin is saved, so a payment deferral is
        // not recorded as an attempt.
        if (isPaymentInFlight()) {
            throw IllegalStateException("update_deferred_payment_in_flight: 내려받기 전 결제 진행 중")
        }
        val state = UpdateRetryPolicy.begin(allowed, target, now)
        // The attempt is saved before onUpdateApp runs, so it stays recorded even if the update
        // never returns.
        runCatching { updateAttempts.save(state) }
        val result = runCatching { onUpdateApp() }
        // Both a false result and an exception count as a failure.
        if (!result.getOrDefault(false)) {
            val failed = UpdateRetryPolicy.fail(state, result.exceptionOrNull()?.message ?: "unsupported_or_failed")
            runCatching { updateAttempts.save(failed) }
            runCatching { onUpdateReport(failed.attempts >= 10, failed) }
        }
        // After the failure is recorded, the original exception is rethrown. A plain false is
        // returned as false.
        return result.getOrThrow()
    }

    /** update_app 명령: 최신 릴리스를 대상으로 [guardedUpdate]. 릴리스를 모르면 [UNKNOWN_TARGET]. */
    private suspend fun commandUpdate(): Boolean {
        // A failed or empty release lookup targets UNKNOWN_TARGET, which the retry policy tracks
        // like any other name.
        val target = runCatching { fetchLatestRelease() }.getOrNull()?.versionName
            ?: UNKNOWN_TARGET
        return guardedUpdate(target)
    }

    /** [DailyReboot] 조건이 맞으면 하루 1회 재부팅한다. */
    private fun maybeDailyReboot() {
        val now = nowMillis()
        // A null load leaves lastRebootDay null, so the store is read again on the next check.
        if (lastRebootDay == null) lastRebootDay = loadLastRebootDay()
        if (!DailyReboot.shouldReboot(
                nowMillis = now,
                canReboot = device.canReboot(),
                isIdle = isIdle(),
                hasCart = hasCart(),
                lastRebootDay = lastRebootDay,
            )
        ) return
        val day = DailyReboot.dayKey(now)
        lastRebootDay = day
        // Saved before reboot() because the reboot may end the process before any later write.
        saveLastRebootDay(day)  // 재부팅 직전 저장(같은 날 중복 재부팅 방지)
        device.reboot()
    }

    /**
     * 대기 명령을 가져와 전부 실행하고 결과를 ack한다.
     *  - `reboot`          : [runRebootCommand] 마커 경로.
     *  - self-termination  : ack를 먼저 보낸 뒤 실행.
     *  - 그 외             : 실행 후 결과를 ack.
     * 결제 진행 중이면 전체를 건너뛴다. 결제창 명령은 최대 [paymentWaitMaxMs]까지 결제 종료를
     * 기다리며, 초과하면 ack failed("payment_window_busy").
     */
    suspend fun processCommands() {
        commandMutex.withLock {
            // Returning inside withLock releases the lock. The whole batch is skipped only if a
            // payment is in flight at the start. awaitPaymentWindow covers payments that begin
            // mid-batch.
            if (isPaymentInFlight()) return
            val commands = runCatching { api.pendingCommands() }.getOrNull() ?: return
            for (cmd in commands) {
                if (cmd.commandType in PAYMENT_WINDOW_COMMANDS) {
                    // The wait holds commandMutex, so later commands in the batch wait too, up to
                    // paymentWaitMaxMs per such command.
                    if (!awaitPaymentWindow()) {
                        runCatching { submitAck(cmd.id, "failed", "payment_window_busy") }
                        continue
                    }
                }
                if (cmd.commandType == "reboot") {
                    runRebootCommand(cmd)
                    continue
                }
                if (willSelfTerminate(
                        cmd.commandType, device.canReboot(), device.canRestartApp(),
                    )
                ) {
                    val note = selfTerminationNote(cmd.commandType, device.canBringUpInBackground())
                    // 실행하면 프로세스가 끝날 수 있으므로 ack를 먼저 보낸다.
                    runCatching { submitAck(cmd.id, "completed", note) }
                    runCatching { execute(cmd) }
                    continue
                }
                val outcome = runCatching { execute(cmd) }
                val ok = outcome.getOrDefault(false)
                val status = if (ok) "completed" else "failed"
                // An exception message wins over the generic note. A successful command acks with
                // a null result.
                val result = outcome.exceptionOrNull()?.message
                    ?: if (ok) null else "unsupported_or_failed"
                runCatching { submitAck(cmd.id, status, result) }
            }
        }
    }

    /** ack outbox 재전송 + 재부팅 마커 판정. 기동 시와 매 tick에 호출된다. */
    suspend fun flushAcks() {
        // If retryAll throws, marker resolution is skipped for this call.
        ackQueue?.retryAll()
        runCatching { resolveRebootMarker() }.onFailure { logWarn("재부팅 표시 판정 실패", it) }
    }

    private suspend fun submitAck(commandId: String, status: String, result: String?) {
        // Without a queue the ack is sent once. A failure reaches the caller's runCatching and is
        // not retried.
        if (ackQueue != null) ackQueue.submit(commandId, status, result) else api.ack(commandId, status, result)
    }

    /**
     * reboot 명령: 마커를 저장하고 재부팅을 요청한 뒤 결과([RebootOutcome])를 ack한다.
     * 재부팅 권한이 없으면 바로 failed.
     */
    private suspend fun runRebootCommand(cmd: AgentCommand) {
        if (!device.canReboot()) {
            runCatching { submitAck(cmd.id, "failed", "unsupported_or_failed: 접근성 꺼짐") }
            return
        }
        // 재부팅 전에 마커를 저장해 부팅 후 [resolveRebootMarker]가 판정할 수 있게 한다.
        runCatching {
            // The marker keeps the current boot reference and the request time for
            // RebootPolicy.judge to compare after restart.
            rebootMarkers.save(RebootPolicy.Marker(cmd.id, bootWallMillis(), nowMillis()))
        }
        val result = runCatching { device.rebootVerified() }.getOrElse {
            RebootOutcome.Failed("예외 ${it.javaClass.simpleName}: ${it.message}")
        }
        // 결과를 여기서 ack하므로 마커는 지운다.
        runCatching { rebootMarkers.clear() }
        val (status, ackMessage) = when (result) {
            RebootOutcome.ShuttingDown ->
                "completed" to "재부팅 시작 확인(시스템 종료 신호 받음)"
            RebootOutcome.RequestedOnly ->
                "completed" to selfTerminationNote(
                    "reboot", device.canBringUpInBackground(),
                )
            RebootOutcome.NoAnswer ->
                "failed" to "reboot_failed: 접근성 서비스 응답 없음(연결 끊김 의심)"
            is RebootOutcome.Failed ->
                "failed" to RebootPolicy.failedNote(result.reason)
        }
        if (status == "failed") logWarn("원격 재부팅 실패: $ackMessage", null)
        runCatching { submitAck(cmd.id, status, ackMessage) }
    }

    /** 재부팅 마커가 있으면 부팅 시각으로 마지막 재부팅 명령 결과를 확정해 ack한다.
     *  - REBOOTED → completed.
     *  - WAITING  → ack하지 않고 마커 보존(다음에 재판정).
     *  - 그 외    → failed reboot_failed.
     */
    private suspend fun resolveRebootMarker() {
        val marker = runCatching { rebootMarkers.load() }.getOrNull() ?: return
        val verdict = RebootPolicy.judge(marker, bootWallMillis(), nowMillis())
        // WAITING keeps the marker so the next flushAcks judges it again.
        if (verdict == RebootPolicy.MarkerVerdict.WAITING) return  // 마커 보존 → 다음에 재판정
        runCatching { rebootMarkers.clear() }
        if (verdict == RebootPolicy.MarkerVerdict.REBOOTED) {
            runCatching { submitAck(marker.commandId, "completed", "재부팅 확인(부팅 시각 바뀜)") }
        } else {
            runCatching { submitAck(marker.commandId, "failed", "reboot_failed: 재부팅 안 됨(부팅 시각 그대로)") }
        }
    }

    /** 결제 진행 중이면 해소까지 대기(최대 [paymentWaitMaxMs]). true=실행 가능, false=초과. */
    private suspend fun awaitPaymentWindow(): Boolean {
        var waited = 0L
        while (isPaymentInFlight()) {
            // With a 1-second step and the default 5-minute cap, up to 300 polls run before giving
            // up.
            if (waited >= paymentWaitMaxMs) return false
            delay(PAYMENT_WAIT_STEP_MS)
            waited += PAYMENT_WAIT_STEP_MS
        }
        return true
    }

    private suspend fun execute(cmd: AgentCommand): Boolean {
        return when (cmd.commandType) {
        "ping" -> {
            // 도달 확인: heartbeat를 한 번 보낸다.
            sendHeartbeat()
            true
        }
        "force_sync" -> {
            onSyncCommand()
            true
        }
        "reboot" -> device.reboot()
        "update_app" -> {
            // 유휴이고 장바구니가 비어 있을 때만 업데이트한다.
            if (!isIdle() || hasCart()) false else commandUpdate()
        }
        // revive: 앱을 다시 세운다(restart_app 과 같은 길 — ack는 먼저 "completed"로 나간다).
        "restart_app", "revive" -> device.restartApp()
        "show_message" -> {
            val message = cmd.params["message"]
            // A missing or blank message fails the command without calling onShowMessage.
            if (message.isNullOrBlank()) false else onShowMessage(message)
        }
        "lock_kiosk" -> onKioskLock(true)
        "unlock_kiosk" -> onKioskLock(false)
        "wake_screen" -> onWakeScreen()
        "pause" -> onPause(true)
        "resume" -> onPause(false)
        "enable_accessibility" -> {
            // 결과를 얻었으면 바뀐 상태를 바로 heartbeat로 알리고, 실제 활성 여부로 성공을 판정한다.
            val result = runCatching { device.ensureAccessibility() }.getOrNull()
            if (result != null) sendHeartbeat()
            // A null or failed ensureAccessibility result means failure. Otherwise success depends
            // on the state read afterwards.
            result != null && device.accessibilityEnabled() == true
        }
        "clear_cache" -> {
            // 대상이 stranded_orders가 아니면 업데이트 시도 기록과 산출물도 함께 초기화한다.
            if (cmd.params["target"] != "stranded_orders") {
                runCatching { updateAttempts.save(UpdateRetryPolicy.reset()) }
                runCatching { onClearUpdateArtifacts() }
            }
            device.clearCache()
        }
        // 누락·범위 밖 파라미터는 실패로 처리한다.
        "set_brightness" ->
            onSetBrightness(cmd.params["level"]?.toIntOrNull()?.takeIf { it in 0..100 } ?: return false)
        "set_volume" ->
            onSetVolume(cmd.params["level"]?.toIntOrNull()?.takeIf { it in 0..100 } ?: return false)
        "van_cancel" -> {
            // A missing or blank orderId fails without calling onVanCancel.
            val orderId = cmd.params["orderId"]?.takeIf { it.isNotBlank() } ?: return false
            onVanCancel(orderId)
        }
        else -> false
    }
    }

    companion object {
        /** 결제 종료 대기 폴링 간격. */
        private const val PAYMENT_WAIT_STEP_MS = 1_000L

        /** 최신 릴리스를 모를 때의 업데이트 대상 이름. */
        const val UNKNOWN_TARGET = "unknown"

        /** 결제 진행 중이면 결제 종료를 기다렸다가 실행하는 명령. */
        private val PAYMENT_WINDOW_COMMANDS = setOf("van_cancel")
    }
}
