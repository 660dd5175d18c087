package kr.co.selraria.order.feature.search

/**
 * 음성 엔진 핸들의 지연 로딩 + 무효화 저장소.
 *
 * [load]는 새 핸들을 만들고, [usable]은 그 핸들이 실제로 쓸 만한지를 판단한다.
 * 쓸 만할 때만 캐시하고, 쓸 만하지 않은 값도 호출부에는 그대로 돌려준다.
 * 접근은 synchronized 로 묶고, [invalidate] 로 비우면 다음 [get] 에서 새로 생성한다.
 */
class VoiceEngineCache<T>(
    private val load: () -> T,
    private val usable: (T) -> Boolean,
) {
    private var value: T? = null

    @Synchronized
    fun get(): T {
        val v = value
        if (v != null) return v
        val loaded = load()
        // An unusable handle is returned but not kept, so the next get calls load again instead of
        // reusing it.
        value = if (usable(loaded)) loaded else null // 쓸만하지 않으면 캐시하지 않고 그대로 반환
        return loaded
    }

    /** 값을 생성하지 않고 현재 캐시된 값만 돌려준다(없으면 null). */
    @Synchronized
    fun peek(): T? = value

    @Synchronized
    fun invalidate() {
        value = null
    }
}
