package kr.co.selraria.order.feature.agent

/**
 * 마이크 권한 자동 허용 상태 한 줄 — heartbeat 진단 detail에 싣는다. 설정하는 쪽이 없으면 null로 남아
 * 보고에서 빠진다.
 */
object MicAutoGrant {
    /**
     * Volatile because it is set and read on different threads.
     */
    @Volatile
    var reportProvider: (() -> String)? = null
}
