package kr.co.selraria.order.feature.idlead

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 광고 노출 횟수를 광고별로 집계한다.
 *
 * 집계는 메모리에 두고 [AdImpressionStorePort]로 영속하며, [flush] 때 모아서 서버로 전송한다.
 * 전송하지 못한 분량은 영속되어 다음 flush에서 다시 보낸다.
 */
class AdImpressionCounter(
    private val store: AdImpressionStorePort,
    private val sender: AdImpressionSendPort,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val logWarn: (String, Throwable?) -> Unit = { _, _ -> },
    // 전송/저장은 IO dispatcher + SupervisorJob 코루틴에서 실행.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // 동기 보호는 lock(짧은 synchronized 블록)으로, 레이스(두 코루틴이 동시에 값 변경)만 방지.
    private val lock = Any()
    private val tallies: MutableMap<String, AdImpressionTally> = try {
        // If loading fails, counting starts from empty and the next persist overwrites the stored
        // data.
        store.load().toMutableMap()
    } catch (t: Throwable) {
        logWarn("광고 노출 집계 불러오기 실패 — 빈 상태로 시작", t)
        mutableMapOf()
    }
    // 전송(flush) 중첩 차단.
    private val flushLock = Mutex()

    /** 광고 1건이 표시됨. [record]는 즉시 반환 — 저장과 임계 전송은 [scope] 코루틴에서 비동기로 처리한다. */
    fun record(adId: String) {
        if (adId.isBlank()) return // 빈 adId는 집계하지 않음
        val t = now()
        synchronized(lock) {
            // The !! cannot fail here because the same key was just read as non-null under the
            // lock. The count stops at MAX_COUNT instead of growing further.
            tallies[adId] = tallies[adId]?.copy(count = minOf(tallies[adId]!!.count + 1, MAX_COUNT), lastAt = t)
                ?: AdImpressionTally(count = 1, firstAt = t, lastAt = t)
            if (tallies.size > MAX_ADS) {
                // Drops the entries with the oldest lastAt, which may include the ad just recorded
                // if its entry is the oldest.
                val excess = tallies.entries.sortedBy { it.value.lastAt }.take(tallies.size - MAX_ADS).map { it.key }
                excess.forEach { tallies.remove(it) }
                logWarn("광고 노출 집계가 가득 차 ${excess.size}개 광고를 버렸습니다", null)
            }
        }
        persist()
        maybeFlushOnCount()
    }

    /** 누적이 임계(500건) 이상이면 바로 전송 — 임계 전송끼리는 최소 5분 간격. */
    private fun maybeFlushOnCount() {
        val total = synchronized(lock) { tallies.values.sumOf { it.count.toLong() } }
        if (total < FLUSH_AT_COUNT) return
        val t = now()
        // The initial Long.MIN_VALUE / 2 keeps this subtraction from overflowing while still
        // letting the first threshold flush through at once.
        if (t - lastThresholdFlushAt < THRESHOLD_RETRY_GAP_MS) return
        // The time is stamped before launching, so a flush that fails still waits the full gap
        // before the next threshold attempt.
        lastThresholdFlushAt = t
        flush()
    }

    /** 현재 집계 스냅샷. */
    fun snapshot(): Map<String, AdImpressionTally> = synchronized(lock) { tallies.toMap() }

    /** 전송 스케줄. 호출 스레드를 블록하지 않도록 IO 코루틴으로 던진다. */
    fun flush() {
        scope.launch { flushOnce() } // SupervisorJob이라 한 번의 실패가 scope를 죽이지 않음
    }

    /**
     * 집계를 오래된(firstAt) 순으로 최대 [MAX_BATCH_ITEMS]개 배치 1콜로 전송한다.
     * 서버가 완료로 본 항목([DONE_STATUSES])만 전송한 건수만큼 차감한다. 배치 응답이 없으면(null)
     * 건별 전송으로 최대 [MAX_SEND_PER_FLUSH]개를 보낸다. 실패분은 보존되어 다음 flush에서 다시 보낸다.
     * @return 전송 완료로 확인된 광고 수
     */
    suspend fun flushOnce(): Int = flushLock.withLock {
        val snap = snapshot()
        if (snap.isEmpty()) return 0
        // 오래된(firstAt 오름차순) 순서로 최대 MAX_BATCH_ITEMS개만 — 나머지는 다음 flush로.
        val candidates = snap.entries.sortedBy { it.value.firstAt }.take(MAX_BATCH_ITEMS)
        var success = 0
        // 1) 배치 전송
        val statuses = try {
            sender.sendBatch(candidates.map { (adId, t) -> AdImpressionItem(adId, t.count, iso(t.firstAt), iso(t.lastAt)) })
        } catch (e: Throwable) {
            // Cancellation is rethrown so that cancelling the scope is not logged and swallowed as
            // a send failure.
            if (e is CancellationException) throw e
            logWarn("광고 노출 묶음 전송 실패(${candidates.size}개 광고) — 다음 30분 신호 때 다시", e)
            return 0 // 집계 보존, 다음 flush에 재시도
        }
        if (statuses != null) {
            for ((adId, t) in candidates) {
                // A missing status is null and not in DONE_STATUSES, so that ad is kept for retry.
                if (statuses[adId] in DONE_STATUSES) {
                    success++
                    subtractSent(adId, t)
                }
            }
            if (success > 0) persist()
            return success // 그 외 status는 집계 보존
        }
        // 2) 배치 응답이 없으면(null) 건별 전송
        for ((adId, t) in candidates.take(MAX_SEND_PER_FLUSH)) {
            val sent = runCatching {
                sender.send(adId, t.count, iso(t.firstAt), iso(t.lastAt))
            }.onFailure { e -> logWarn("광고 노출 전송 실패($adId ${t.count}회) — 다음에 다시", e) }.isSuccess
            if (sent) { success++; subtractSent(adId, t) }
        }
        if (success > 0) persist()
        return success
    }

    /** 전송한 건수만큼만 차감 — 전송 중 새로 쌓인 노출은 남겨 다음 flush에 보낸다. */
    private fun subtractSent(adId: String, sent: AdImpressionTally) {
        synchronized(lock) {
            val cur = tallies[adId] ?: return
            // Subtract only the count that was sent. For example, 5 sent while the tally is now 8
            // leaves 3. The remainder's firstAt moves to at least the sent lastAt, so impressions
            // already reported are not counted again.
            val remain = cur.count - sent.count
            if (remain <= 0) tallies.remove(adId)
            else tallies[adId] = cur.copy(count = remain, firstAt = maxOf(cur.firstAt, sent.lastAt))
        }
    }

    private fun persist() {
        scope.launch { // 저장은 코루틴에서 비동기로 — saveLock으로 동시 저장을 막음
            // The snapshot is taken inside saveLock, so each save writes the state as of that
            // save.
            runCatching { synchronized(saveLock) { store.save(snapshot()) } }
                .onFailure { e -> logWarn("광고 노출 집계 저장 실패", e) }
        }
    }

    private val saveLock = Any()

    // 마지막 임계 전송 시각 — 첫 임계 전송이 바로 가능하도록 아주 과거 값으로 시작.
    @Volatile private var lastThresholdFlushAt: Long = Long.MIN_VALUE / 2

    companion object {
        /** 서버가 전송 완료로 보는 status. 그 외는 재시도 대상으로 집계 보존. */
        val DONE_STATUSES = setOf("ok", "inactive", "invalid")
        /** 메모리 보호용 광고 수 상한 — 넘으면 마지막 노출(lastAt)이 오래된 광고부터 버린다. */
        const val MAX_ADS = 200
        /** 배치 1콜당 최대 광고 수. 초과분은 영속되어 다음 flush에 전송. */
        const val MAX_BATCH_ITEMS = 200
        const val MAX_COUNT = 1_000_000
        /** 건별 전송 시 flush 1회당 최대 광고 수. 배치 전송은 [MAX_BATCH_ITEMS]. */
        const val MAX_SEND_PER_FLUSH = 50
        /** 누적(총 건수) 전송 임계 — 넘으면 바로 flush. */
        const val FLUSH_AT_COUNT = 500
        /** 임계 전송 사이 최소 간격(5분). */
        const val THRESHOLD_RETRY_GAP_MS = 5 * 60_000L

        fun iso(epochMs: Long): String {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. For
            // example, iso(0) gives "1970-01-01T00:00:00.000Z".
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date(epochMs))
        }
    }
}
