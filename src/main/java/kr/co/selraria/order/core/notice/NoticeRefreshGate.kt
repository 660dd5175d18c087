package kr.co.selraria.order.core.notice

/**
 * 공지 새로 받기 게이팅의 순수 상태 — JVM 테스트 가능.
 */
object NoticeRefreshGate {
    /** 전경 여부. */
    @Volatile var foreground: Boolean = false

    /** 화면 켜짐 여부 provider(테스트는 override). */
    @Volatile var screenOn: () -> Boolean = { true }

    /** fetch 허용 조건 — 전경 && 화면 켜짐. */
    fun canFetch(): Boolean {
        // In the background this returns before calling screenOn, so the provider runs only while
        // in the foreground.
        if (!foreground) return false
        // provider 가 throw 해도 호출자를 죽이지 않는다: 안전하게 화면꺼짐 취급.
        return runCatching { screenOn() }.getOrDefault(false)
    }
}
