package kr.co.selraria.order.core.sync

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 트리거 발화 → seed 기반 지연 후 싱크 실행 + 실패 시 재시도. 지연 중에 들어온 추가 트리거는
 * 합류(CAS)만 하고 싱크를 다시 띄우지 않는다.
 */
class JitteredSync(
    private val seed: String,
    private val sleep: suspend (Long) -> Unit,
    private val runOnce: suspend () -> Boolean,
    private val windowMs: Long = 20_000L,
    private val maxRetries: Int = 2,
) {
    /**
     * Only the initial delay is covered by this flag, so a trigger arriving during the retry loop
     * starts a second sync.
     */
    private val pending = AtomicBoolean(false)

    /** @return 이 호출이 싱크를 띄웠으면 true, 이미 진행 중이라 합류만 했으면 false. */
    suspend fun trigger(): Boolean {
        // Only the caller that flips false to true runs the sync; concurrent callers return false
        // at once.
        if (!pending.compareAndSet(false, true)) return false
        try {
            sleep(SyncJitter.initialDelayMs(seed, windowMs))
        } finally {
            // 진행 중 표시는 초기 지연이 끝나면 해제 — sleep 에서 CancellationException 이 터져도
            // pending 이 true 로 남지 않게 한다.
            pending.set(false)
        }
        var attempt = 0
        while (true) {
            val ok = try {
                runOnce()
            } catch (e: Throwable) {
                false
            }
            // With maxRetries = 2, runOnce runs at most three times.
            if (ok || attempt >= maxRetries) break
            attempt += 1
            sleep(SyncJitter.retryDelayMs(seed, attempt))
        }
        return true
    }
}
