package kr.co.selraria.order.feature.tracking

import kr.co.selraria.order.core.network.ActivityEventDto

/** 배치 전송 포트 — 전송 방식과 에러 처리는 구현체(어댑터)가 한다. */
interface ActivitySendPort {
    /**
     * Nothing is returned, so whether a failed batch throws is up to the implementation.
     */
    suspend fun send(events: List<ActivityEventDto>)
}
