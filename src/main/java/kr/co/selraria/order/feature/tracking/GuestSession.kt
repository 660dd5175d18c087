package kr.co.selraria.order.feature.tracking

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 게스트 session_id — 생성 시 새 UUID, 프로세스 로컬(재시작 시 초기화).
 */
@Singleton
class GuestSession @Inject constructor() {

    /**
     * Volatile lets id() read without the lock while rotate writes under it.
     */
    @Volatile private var current: String = UUID.randomUUID().toString()
    @Volatile private var started: Boolean = false

    fun id(): String = current

    /** 새 방문 = 새 session_id, 시작 표시도 초기화. */
    @Synchronized
    fun rotate() {
        current = UUID.randomUUID().toString()
        started = false
    }

    /** session_start를 세션당 1회만: 처음 호출될 때만 true. */
    @Synchronized
    fun markStartedIfFirst(): Boolean {
        // Synchronized so that two concurrent callers cannot both see false and both emit
        // session_start.
        if (started) return false
        started = true
        return true
    }
}
