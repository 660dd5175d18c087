package kr.co.selraria.order.feature.diagnostics

/**
 * 행업(앱 멈춤) 감지용 공유 상태.
 *
 * 모든 멤버를 @Volatile로 두어 임의 스레드에서의 안전한 읽기/쓰기를 보장한다.
 */
object HangState {
    /** 마지막 성공 하트비트 시각(ms). 0=아직 없음. */
    @Volatile var lastHeartbeatOkMs: Long = 0L

    /** 마지막 워치독 틱 시작 시각(ms). */
    @Volatile var lastTickStartMs: Long = 0L

    /** 마지막 워치독 틱 종료 시각(ms). */
    @Volatile var lastTickEndMs: Long = 0L

    /** 틱 타임아웃(멈춤) 횟수. */
    @Volatile var tickTimeouts: Int = 0
}
