package kr.co.selraria.order.core.notice

import kotlin.random.Random
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kr.co.selraria.order.core.network.SiteNotice

/**
 * 공지 새로 받음(순수 JVM). 전략:
 *  - **주기 폴링**: (간격 + jitter) 후 1회, 이후 5분 간격. [canFetch]가 허용할 때만 fetch.
 *  - **만료 타이머**: 아직 지나지 않은 공지의 가장 이른 endAt 에 잠들었다가,
 *    깼을 때 prune 후 다음 만료로 재장전한다.
 *
 * 폴백(실패 시 마지막-성공 유지), ETag, 만료 필터 모두 여기서 처리.
 */
class NoticeRefresher(
    private val fetch: suspend (etag: String?) -> NoticeFetch,
    private val canFetch: () -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    random: Random = Random.Default,
    val intervalMs: Long = INTERVAL_MS,
    /** 첫 폴링 1회 분산(0–MAX_JITTER_MS). 생성 시 1회 고정. */
    val jitterMs: Long = random.nextLong(0L, MAX_JITTER_MS + 1L),
    private val onError: (Throwable) -> Unit = {},
) {
    val visible: StateFlow<List<SiteNotice>>
    private val raw = MutableStateFlow<List<SiteNotice>>(emptyList())
    private val _visible = MutableStateFlow<List<SiteNotice>>(emptyList())

    private var etag: String? = null

    /** 관측: 실제 fetch 호출 횟수(게이팅 검증용). */
    var fetchCount: Int = 0
        private set

    init { visible = _visible }

    /**
     * 성공 수신을 반영 — raw 교체 → 만료 반영. lastFetchAt 도 여기서 갱신해
     * [tick] recency skip 에 반영한다.
     */
    fun accept(list: List<SiteNotice>) {
        lastFetchAt = now()
        // Only a list whose contents differ is assigned to raw, so watchExpiry restarts only on
        // real changes.
        if (list != raw.value) raw.value = list
        prune()
    }

    /** 마지막 성공 목록 중 만료되지 않은 것만 노출. */
    fun prune(nowMs: Long = now()) {
        val next = NoticeExpiry.active(raw.value, nowMs)
        if (next != _visible.value) _visible.value = next
    }

    // Halved so that now() - lastFetchAt cannot overflow on the first tick. Starting from
    // Long.MIN_VALUE would wrap negative, and the recency check would then skip every tick.
    private var lastFetchAt: Long = Long.MIN_VALUE / 2

    /** 게이팅 후 1회 fetch. 게이팅·recency 로 생략하면 false. */
    suspend fun tick(): Boolean {
        if (!canFetch()) return false
        // 직전 성공으로부터 RECENT_SKIP_MS 이내면 이번 틱 생략(이중 fetch 방지).
        if (now() - lastFetchAt < RECENT_SKIP_MS) return false
        fetchCount++
        val result = runCatching { fetch(etag) }
        result.exceptionOrNull()?.let { onError(it) }
        // A failure still counts in fetchCount and returns true, because the fetch was attempted.
        val r = result.getOrNull() ?: return true    // 실패는 tick 을 깨지 않음(루프 생존) — 목록 유지
        lastFetchAt = now()                         // 성공일 때만 인출 마킹 — 실패는 다음 틱에 재시도
        when (r) {
            is NoticeFetch.NotModified -> prune()    // 변경 없음 — 마지막 목록이 여전히 유효, 만료만 재평가
            is NoticeFetch.Fresh -> {
                // A Fresh result without an ETag leaves the old ETag in place.
                r.etag?.let { etag = it }
                accept(r.list)
            }
        }
        return true
    }

    /** 반복 실행. cancel 까지 영구. 첫 틱은 간격 + jitter 후. */
    suspend fun runPeriodic() {
        // Jitter applies only to the first tick; later ticks use plain intervalMs.
        delay(intervalMs + jitterMs)
        tick()
        while (true) {
            delay(intervalMs)
            tick()
        }
    }

    /**
     * 다음 만료 시각에 잠들었다가 깨어나 prune + 다음 만료로 재장전.
     * raw 가 바뀌면 진행 중 대기를 취소하고 새 스냅샷으로 재계산(collectLatest). cancel 까지 영구.
     */
    suspend fun watchExpiry() {
        raw.collectLatest { snapshot ->
            while (true) {
                // One reading decides both, so a notice that prune keeps is one that nextMs waits for.
                val nowMs = now()
                prune(nowMs)
                // This uses the captured snapshot; a newer raw cancels this block through
                // collectLatest.
                val nextMs = NoticeExpiry.nextExpiryMs(snapshot, nowMs) ?: break
                // The delay is at least 1 ms, so an expiry that just passed still suspends briefly
                // instead of spinning; the next pass prunes it.
                delay((nextMs - now()).coerceAtLeast(1L))
            }
            awaitCancellation()   // 남은 만료 없음 — 새 snapshot(raw 변경)까지 대기
        }
    }

    companion object {
        const val INTERVAL_MS = 5 * 60 * 1_000L      // 5분 주기 폴링
        const val MAX_JITTER_MS = 60 * 1_000L        // 첫 폴링 분산 상한
        const val RECENT_SKIP_MS = 60 * 1_000L       // 직전 성공 인출로부터 이내면 틱 생략
    }
}
