package kr.co.selraria.order.feature.ordertrack

// Done 자동 복귀 순수 함수: 카운트다운(30s) 후 자동 복귀한다.
object DoneAutoReturn {

    // done 화면 자동 복귀 카운트다운 지속 시간(ms). 30s.
    const val DELAY_MILLIS: Long = 30_000L

    // done 카운트다운이 주어진 유휴 타임아웃보다 짧아서, 카운트다운 종료(자동 복귀)가 유휴
    // 타이머보다 먼저 일어나는지 여부.
    fun returnsBefore(idleTimeoutMillis: Long): Boolean = DELAY_MILLIS < idleTimeoutMillis
}
