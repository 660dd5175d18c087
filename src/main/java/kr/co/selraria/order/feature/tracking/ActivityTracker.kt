package kr.co.selraria.order.feature.tracking

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kr.co.selraria.order.core.network.ActivityEventDto

/**
 * 행동(상점·상품 탐색 등)을 **영속 큐를 거쳐** 기록하는 트래커.
 *
 * **기록**([record])은 호출자 쪽에서 논블로킹으로 끝난다 — 호출자는 영속 큐에 enqueue만 스케줄하고
 * 즉시 반환한다. 실제 저장은 백그라운드 [scope]에서 일어난다. enqueue 예외는 로깅만 하고 호출자를
 * 막지 않는다.
 * **전송**은 큐를 비우는 [flush]/[flushOnce]로 분리되며, 전송 자체는 [ActivitySendPort]로만
 * 추상화된다.
 *
 * 가드:
 * - **직렬화** [flushLock]: 겹친 flush가 같은 미삭제 행을 재전송하지 않게 막는다.
 * - **라운드 상한** [MAX_ROUNDS]: flush 한 번의 최대 배치 횟수 — 큐가 커도 끝없이 돌지 않는다
 *   (남은 건 다음 flush가 받는다).
 * - **큐 상한** [QUEUE_LIMIT]: 무한 적재 방지 — enqueue 시 오래된 것부터 버린다(드롭은 경고
 *   로그로 관측 가능).
 */
class ActivityTracker(
    private val queue: ActivityQueuePort,
    private val sender: ActivitySendPort,
    private val session: GuestSession,
    /** 실패·드롭을 드러내는 경고 로그. */
    private val logWarn: (String, Throwable?) -> Unit = { _, _ -> },
) {
    // IO 디스패처 + SupervisorJob — 한 코루틴의 실패가 다른 기록·전송 작업을 취소하지 않게 한다.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Fields equal to their default values are left out of the stored JSON.
    private val json = Json { encodeDefaults = false }
    // 동시 flush 방지 — 겹친 flush가 같은 행을 재전송하지 않게 한다.
    private val flushLock = Mutex()
    // The 'Z' is a literal, so the time zone must stay UTC. Locale.US keeps the digits ASCII.
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * session_start를 1회 기록한다(1회성은 [GuestSession.markStartedIfFirst]가 보증).
     */
    fun recordSessionStartIfNeeded() {
        if (session.markStartedIfFirst()) record(ActivityEventType.SESSION_START)
    }

    /** 행동 이벤트를 큐에 기록. 이벤트 id를 여기서 발급하고, 저장은 [scope]에서 비동기로 한다. */
    fun record(
        type: ActivityEventType,
        storeId: String? = null,
        productId: String? = null,
        quantity: Int? = null,
        detail: Map<String, String>? = null,
    ) {
        // Built on the caller's thread, so the id, session and occurredAt reflect call time, not
        // the later save.
        val dto = ActivityEventDto(
            id = UUID.randomUUID().toString(),
            eventType = type.wire,
            sessionId = session.id(),
            storeId = storeId,
            productId = productId,
            quantity = quantity,
            detail = detail,
            occurredAt = iso.format(Date()),
        )
        scope.launch {
            runCatching {
                val n = queue.count()
                if (n >= QUEUE_LIMIT) {
                    // Trims so that the queue holds exactly QUEUE_LIMIT after this save: n = 5000
                    // drops 1, leaving 4999, plus this event.
                    val drop = n - (QUEUE_LIMIT - 1)
                    queue.dropOldest(drop)
                    logWarn("행동 큐가 가득 차 오래된 ${drop}건을 버렸습니다", null)
                }
                queue.save(dto.id, json.encodeToString(ActivityEventDto.serializer(), dto), System.currentTimeMillis())
            }.onFailure { logWarn("행동 기록 실패: ${type.wire}", it) }
        }
    }

    /** 백그라운드에서 [flushOnce]를 실행한다 — 큐를 비운다(성공분 삭제). */
    fun flush() {
        scope.launch { flushOnce() }
    }

    /**
     * 큐를 배치 단위로 전송하고 전송한 이벤트 수를 돌려준다. [flushLock]으로 직렬화하며, 최대
     * [MAX_ROUNDS]회 배치까지만 돈다. 큐가 비었거나 조회·전송에 실패하면 그 자리에서 멈춘다.
     */
    suspend fun flushOnce(): Int {
        // withLock and repeat are inline, so each `return sent` below leaves flushOnce directly;
        // withLock still releases the lock on that exit.
        return flushLock.withLock {
            var sent = 0
            // At most MAX_ROUNDS × BATCH_LIMIT = 10 × 100 = 1000 events are sent per flush.
            repeat(MAX_ROUNDS) {
                val rows = runCatching { queue.take(BATCH_LIMIT) }
                    .getOrElse { e -> logWarn("행동 큐 조회 실패", e); return@flushOnce sent }
                if (rows.isEmpty()) return sent

                val dtos = rows.mapNotNull { (eventId, eventJson) ->
                    val dto = runCatching { json.decodeFromString(ActivityEventDto.serializer(), eventJson) }
                        .getOrElse { cause ->
                            // 역직렬화 불가 — 재시도해도 보낼 수 없으므로 버리고 기록한다.
                            logWarn("행동 이벤트를 읽지 못해 버립니다: $eventId", cause)
                            // A failed delete is ignored; the row is read and dropped again on a
                            // later flush.
                            runCatching { queue.delete(listOf(eventId)) }
                            return@mapNotNull null
                        }
                    dto
                }
                // If every row in the batch was undecodable, this flush stops even when more rows
                // remain.
                if (dtos.isEmpty()) return sent

                val ok = runCatching { sender.send(dtos) }
                    .onFailure { logWarn("행동 이벤트 전송 실패(${dtos.size}건)", it) }
                    .isSuccess
                if (!ok) return sent // 전송 실패 — 모두 보존, 다음 기회에 재시도
                // A failed delete is ignored and still counted; those rows stay queued and a later
                // flush sends them again.
                runCatching { queue.delete(dtos.map { it.id }) }
                sent += dtos.size
                // 남은 행이 있으면 다음 라운드가 이어받는다(상한에 도달하면 다음 flush 몫)
            }
            sent
        }
    }

    companion object {
        /** 한 번 send 배치 상한. */
        internal const val BATCH_LIMIT = 100

        /** flush 한 번당 최대 배치 횟수 — 초과분은 다음 flush가 받는다. */
        private const val MAX_ROUNDS = 10

        /** 큐 상한 — 초과 시 오래된 것부터 버림(무한 적재 방지). */
        internal const val QUEUE_LIMIT = 5000

    }
}
