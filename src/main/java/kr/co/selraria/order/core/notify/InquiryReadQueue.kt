package kr.co.selraria.order.core.notify

/**
 * 문의 읽음 요청 대기열 — 서버로 보낼 id 를 모아 한 번에 한 묶음씩 보낸다.
 *
 * - [add]: id 를 더한다. 새 id 가 생겼고 보내는 중인 묶음이 없으면 true(지금 펌프를 돌릴 것).
 * - [begin]: 보낼 묶음을 꺼낸다. 보내는 중이거나 보낼 것이 없으면 null.
 * - [succeeded]/[failed]: 꺼낸 묶음의 결과. 실패하면 다음 재시도까지의 지연(ms)을 준다.
 * - [retainOnly]: 서버가 아직 미확인으로 보는 id 만 남긴다.
 */
class InquiryReadQueue {
    private val pending = LinkedHashSet<String>()
    /**
     * Non-null while a batch is out. It blocks begin(), so at most one request runs at a time.
     */
    private var inFlight: List<String>? = null
    private var failures = 0

    @Synchronized
    fun add(ids: Collection<String>): Boolean {
        val added = pending.addAll(ids)
        // addAll is false when every id was already pending, so duplicates never restart the pump.
        return added && inFlight == null
    }

    @Synchronized
    fun begin(): List<String>? {
        if (inFlight != null || pending.isEmpty()) return null
        val batch = pending.toList()
        inFlight = batch
        return batch
    }

    @Synchronized
    fun succeeded(batch: List<String>) {
        // Only the sent ids are removed. Ids added during the request stay pending for the next
        // begin().
        pending.removeAll(batch.toSet())
        inFlight = null
        failures = 0
    }

    /** 재시도 지연 — 2초부터 두 배씩, 최대 [MAX_RETRY_MS]. 남은 id 가 없으면 null(재시도 없음). */
    @Synchronized
    fun failed(): Long? {
        inFlight = null
        if (pending.isEmpty()) {
            failures = 0
            return null
        }
        failures++
        val shift = (failures - 1).coerceAtMost(MAX_SHIFT)
        // failures 1..6 → 2s, 4s, 8s, 16s, 32s, then 64s capped to 60s. MAX_SHIFT stops the shift
        // from growing.
        return (BASE_RETRY_MS shl shift).coerceAtMost(MAX_RETRY_MS)
    }

    @Synchronized
    fun retainOnly(ids: Set<String>) {
        pending.retainAll(ids)
    }

    companion object {
        const val BASE_RETRY_MS = 2_000L
        const val MAX_RETRY_MS = 60_000L
        private const val MAX_SHIFT = 5
    }
}
