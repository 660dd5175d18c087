package kr.co.selraria.order.core.sync

/**
 * seed(기기 식별값) 기반 지연. 같은 seed 는 늘 같은 지연을 받고, 기기마다 지연이 흩어져
 * 한 번의 푸시에 모든 기기가 동시에 서버를 때리지 않는다.
 */
object SyncJitter {
    /** 재시도 기본 간격. attempt 마다 두 배가 된다. */
    const val RETRY_BASE_MS = 5_000L

    /** 첫 싱크 전 지연: [0, windowMs) 안의 seed 고정 값. */
    fun initialDelayMs(seed: String, windowMs: Long): Long =
        if (windowMs <= 0) 0 else Math.floorMod(mix(seed.hashCode().toLong()), windowMs)

    /** attempt(1부터) 번째 재시도 전 지연: RETRY_BASE_MS × 2^(attempt-1) + [0, RETRY_BASE_MS) seed 고정 값. */
    fun retryDelayMs(seed: String, attempt: Int): Long {
        // The shift is capped at 10, so backoff tops out at 5,000 × 1,024 = 5,120,000 ms. Attempt
        // 0 or below gets 5,000.
        val backoff = RETRY_BASE_MS shl (attempt - 1).coerceIn(0, 10)
        // floorMod keeps the jitter in [0, 5000) even when mix returns a negative value.
        return backoff + Math.floorMod(mix(seed.hashCode().toLong() * 31 + attempt), RETRY_BASE_MS)
    }

    // 비슷한 seed 도 넓게 퍼지도록 비트를 섞는다 (SplitMix64 마무리 단계).
    private fun mix(x: Long): Long {
        var z = x + -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }
}
