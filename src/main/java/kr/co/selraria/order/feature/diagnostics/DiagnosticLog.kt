package kr.co.selraria.order.feature.diagnostics

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import kr.co.selraria.order.core.network.DiagnosticEventDto
import kr.co.selraria.order.feature.agent.ImeReport
import kr.co.selraria.order.feature.agent.MediaVolume
import kr.co.selraria.order.feature.agent.MicAutoGrant
import kr.co.selraria.order.feature.agent.WifiSignal

import retrofit2.HttpException

/**
 * 키오스크 단말 진단 이벤트 로거.
 *
 * 관측 사실을 구조화된 이벤트로 로컬 큐에 남기고, [DiagnosticSendPort]로 배치 업로드한다.
 *
 * 설계 제약:
 * - **비치명**: 기록/전송 실패는 [logWarn]으로만 남기고 호출부로 던지지 않는다.
 * - **폭주 방지**: 한 번의 flush는 [BATCH_LIMIT]건 × 최대 [MAX_BATCHES_PER_FLUSH]회까지만 처리한다.
 * - **큐 보관 상한**: 큐가 [QUEUE_LIMIT]건에 이르면 오래된 이벤트부터 버리고 새 이벤트를 저장한다.
 * - **직렬화**: 전송 경로가 겹쳐도 [flushLock]으로 flush 전체를 직렬화해 같은 이벤트의 중복 전송을 막는다.
 */
class DiagnosticLog(
    private val queue: DiagnosticQueuePort,
    private val sender: DiagnosticSendPort,
    private val context: DiagnosticContextPort,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    // 진단 기록/전송 실패를 알리는 경고 콜백. 기본값은 아무것도 하지 않는다.
    private val logWarn: (String, Throwable) -> Unit = { _, _ -> },
) {
    // 큐 저장용 직렬화: 기본값 필드는 생략하고, 모르는 키는 무시한다.
    private val json = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
    }

    // 네트워크 전이 구독은 한 번만 맺는다(중복 구독 → 중복 이벤트 방지).
    @Volatile private var networkWatched = false

    // 요청 성공 후 flush를 마지막으로 예약한 시각([SUCCESS_FLUSH_MIN_GAP_MS] 쿨다운 판정용).
    @Volatile private var lastSuccessFlushAt: Long = 0L

    /** [flushOnce] 전체를 직렬화한다. */
    private val flushLock = Mutex()

    /**
     * 진단 이벤트 한 건 기록.
     *
     * 발생 시각은 호출 시점에 잡고, 환경 스냅샷은 예약된 코루틴 안에서 읽는다.
     *
     * 기록 순서: 이벤트 구성 → 큐 저장 → [flushAfter]면 같은 작업에서 전송.
     * 전송([DiagnosticSendPort.send]) 실패 시 이벤트는 큐에 남는다.
     */
    fun record(
        kind: String,
        // 요청 종류(예: 메서드와 경로).
        requestKind: String? = null,
        latencyMs: Long? = null,
        errorType: String? = null,
        retryCount: Int? = null,
        detail: String? = null,
        // 환경 스냅샷 값을 덮어쓸 때만. 기본 null → 스냅샷 값.
        screenOn: Boolean? = null,
        wifiConnected: Boolean? = null,
        internetValidated: Boolean? = null,
        // true면 저장 직후 전송을 시도한다.
        flushAfter: Boolean = false,
    ) {
        // 예약 단계의 실패도 호출부로 던지지 않는다.
        try {
            // The time is taken before launching, so a delayed coroutine does not shift it; the
            // string is ISO-8601 in UTC.
            val occurredAt = Instant.ofEpochMilli(nowMillis()).toString()
            scope.launch {
                try {
                    // 스냅샷 포트가 실패해도 기본값 컨텍스트로 이벤트를 남긴다.
                    val ctx = try {
                        context.snapshot()
                    } catch (e: Throwable) {
                        DiagnosticContext()
                    }
                    val dto = build(
                        kind, occurredAt, ctx, requestKind, latencyMs, errorType, retryCount, detail,
                        screenOn, wifiConnected, internetValidated,
                    )
                    enqueue(dto)
                    // This runs in the same coroutine after the save, so the flush starts only
                    // once the event is stored.
                    if (flushAfter) flushOnce()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logWarn("진단 기록 실패: $kind", e)
                }
            }
        } catch (e: Throwable) {
            logWarn("진단 기록 예약 실패: $kind", e)
        }
    }

    internal suspend fun enqueue(dto: DiagnosticEventDto) {
        val count = queue.count()
        // Drops just enough to leave room for one more: at count 2000 one is dropped, at 2005 six
        // are dropped, so the queue holds 2000 after the save.
        if (count >= QUEUE_LIMIT) queue.dropOldest(count - QUEUE_LIMIT + 1)
        queue.save(dto.id, json.encodeToString(DiagnosticEventDto.serializer(), dto), nowMillis())
    }

    /**
     * heartbeat 결과를 기록한다.
     *
     * 실패면 HTTP 코드(없으면 예외 클래스명)를 detail로, 성공이면 단말 리포트들을 합쳐 detail로 남기고
     * 성공일 때만 기록 직후 전송한다.
     */
    fun recordHeartbeat(ok: Boolean, latencyMs: Long, error: Throwable?) {
        // Only an HttpException yields a code; other errors are reported by class name.
        val httpCode = (error as? HttpException)?.code()
        val kind = if (ok) "heartbeat_ok" else "heartbeat_failed"
        val errorType = error?.let { DiagnosticClassifier.errorTypeOf(it, httpCode) }
        val detail = if (error != null) {
            if (httpCode != null) "HTTP $httpCode" else error.javaClass.simpleName
        } else if (ok) {
            // A provider that throws contributes null instead of failing the heartbeat record.
            MediaVolume.joinDetail(
                MicAutoGrant.reportProvider?.let { runCatching { it() }.getOrNull() },
                MediaVolume.reportProvider?.let { runCatching { it() }.getOrNull() },
                ImeReport.reportProvider?.let { runCatching { it() }.getOrNull() },
            )
        } else {
            null
        }
        // Failed heartbeats are only queued, and a later trigger sends them.
        record(
            kind,
            requestKind = "POST /v1/tablets/:id/heartbeat",
            latencyMs = latencyMs,
            errorType = errorType,
            detail = detail,
            flushAfter = ok,
        )
    }

    /**
     * 요청 성공 후 진단 전송을 예약한다.
     *
     * 직전 예약 뒤 [SUCCESS_FLUSH_MIN_GAP_MS]가 지나지 않았으면 아무것도 하지 않고 false를 반환한다.
     * 예약 실패와 전송 실패는 호출부로 던지지 않는다.
     */
    fun flushOnRequestSuccess(): Boolean {
        val now = nowMillis()
        // 시계가 거꾸로 가 차이가 음수면 쿨다운으로 막지 않는다.
        val last = lastSuccessFlushAt
        val diff = if (last <= 0L) null else now - last
        // A zero last value means nothing has been scheduled yet. A difference within 0 to 299,999
        // ms is inside the cooldown, while a negative difference, from a clock moved backwards,
        // falls through and schedules.
        if (diff != null && diff in 0 until SUCCESS_FLUSH_MIN_GAP_MS) return false
        // The time is stored before launching, so a failed launch still starts the cooldown.
        lastSuccessFlushAt = now
        runCatching {
            scope.launch {
                runCatching {
                    // 큐가 비어 있으면 flush하지 않는다.
                    if (queue.count() > 0) flushOnce()
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    logWarn("진단 기록 전송 실패(요청 성공 뒤)", e)
                }
            }
        }
        return true
    }

    /**
     * 큐 전송을 예약한다. [flushOnRequestSuccess]와 달리 쿨다운을 보지도 갱신하지도 않는다.
     */
    fun flush() {
        // As in flushOnRequestSuccess, cancellation is rethrown and other failures are only
        // logged.
        scope.launch { runCatching { flushOnce() }.onFailure { e -> if (e is CancellationException) throw e; logWarn("진단 기록 전송 실패", e) } }
    }

    /**
     * 단일 진입 큐 전송(직렬): take → send → 보냈거나 거부된 항목 delete 후 다음 batch.
     * 해석할 수 없는 항목은 큐에서 지운다. 전송 실패(FAILED)면 배치를 큐에 남기고 멈춘다.
     * 큐에서 지운 건수를 반환한다.
     */
    suspend fun flushOnce(): Int {
        flushLock.withLock {
            var total = 0
            // 한 트리거가 큐를 오래 점유하지 않도록 batch 호출 수를 제한한다.
            repeat(MAX_BATCHES_PER_FLUSH) {
                val batch = queue.take(BATCH_LIMIT)
                // This returns from flushOnce itself; withLock releases the mutex on the way out.
                if (batch.isEmpty()) return total
                val events = mutableListOf<DiagnosticEventDto>()
                val corruptIds = mutableListOf<String>()
                batch.forEach { (id, payload) ->
                    runCatching { json.decodeFromString(DiagnosticEventDto.serializer(), payload) }
                        .onSuccess { events.add(it) }
                        .onFailure { corruptIds.add(id) }
                }
                // Undecodable entries are deleted and counted even if the send below fails,
                // because retrying them could never succeed.
                if (corruptIds.isNotEmpty()) {
                    queue.delete(corruptIds)
                    total += corruptIds.size
                }
                if (events.isNotEmpty()) {
                    when (sender.send(events)) {
                        DiagnosticSendResult.SENT -> {
                            queue.delete(events.map { it.id })
                            total += events.size
                        }
                        // Rejected events are deleted like sent ones, so they are not retried on
                        // every flush.
                        DiagnosticSendResult.REJECTED -> {
                            queue.delete(events.map { it.id })
                            total += events.size
                        }
                        // The batch stays queued and is taken again on the next flush; returning
                        // here also skips the remaining batches.
                        DiagnosticSendResult.FAILED -> return total
                    }
                }
                // A short batch means the queue is drained, so no further take is made. At most
                // 100 × 5 = 500 events are removed per call.
                if (batch.size < BATCH_LIMIT) return total
            }
            return total
        }
    }

    /**
     * 네트워크 전이 구독(1회).
     */
    fun watchNetwork(online: Flow<Boolean>) {
        // Later calls return here without subscribing to the new flow.
        if (networkWatched) return
        networkWatched = true
        scope.launch {
            // 첫 값은 전이가 아니므로 건너뛴다.
            online.distinctUntilChanged().drop(1).collect { connected ->
                record(
                    if (connected) "network_restored" else "network_lost",
                    // 복원(off→on)은 기록 직후 전송하고, 끊김은 기록만 한다.
                    internetValidated = connected,
                    flushAfter = connected,
                )
            }
        }
    }

    /**
     * 진단 이벤트 1건 구성.
     *
     * 값 선택: 호출부가 넘긴 값이 있으면 그 값, null이면 [ctx] 스냅샷 값. 문자열 길이와 수치 범위는 잘라서 담는다.
     */
    internal fun build(
        kind: String,
        occurredAt: String,
        ctx: DiagnosticContext,
        requestKind: String?,
        latencyMs: Long?,
        errorType: String?,
        retryCount: Int?,
        detail: String?,
        screenOn: Boolean?,
        wifiConnected: Boolean?,
        internetValidated: Boolean?,
    ): DiagnosticEventDto {
        // RSSI가 유효(≠null)할 때만 측정 시각을 동봉한다.
        val signalStrength = WifiSignal.sanitize(ctx.wifiSignalStrength)
        // Each event gets a fresh random id, which the queue and the delete after sending key on.
        return DiagnosticEventDto(
            id = UUID.randomUUID().toString(),
            occurredAt = occurredAt,
            kind = kind,
            appVersion = ctx.appVersion?.take(20),
            deviceModel = ctx.deviceModel?.take(60),
            osVersion = ctx.osVersion?.take(20),
            wifiSignalStrength = signalStrength,
            wifiSignalMeasuredAt = if (signalStrength != null) ctx.wifiSignalMeasuredAt else null,
            wifiConnected = wifiConnected ?: ctx.wifiConnected,
            internetValidated = internetValidated ?: ctx.internetValidated,
            requestKind = requestKind?.take(80),
            latencyMs = latencyMs?.coerceIn(0L, 600_000L),
            errorType = errorType?.take(60),
            retryCount = retryCount?.coerceIn(0, 1000),
            screenOn = screenOn ?: ctx.screenOn,
            foreground = ctx.foreground,
            detail = detail?.take(300),
        )
    }

    companion object {
        // 한 번에 꺼내 보내는 최대 건수.
        const val BATCH_LIMIT = 100
        // 한 번의 flush가 처리하는 최대 batch 수.
        const val MAX_BATCHES_PER_FLUSH = 5
        // 로컬 큐 보관 상한(건).
        const val QUEUE_LIMIT = 2000
        // 요청 성공 후 flush 쿨다운(ms).
        const val SUCCESS_FLUSH_MIN_GAP_MS = 300_000L
    }
}
