package kr.co.selraria.order.feature.agent

import kr.co.selraria.order.core.cache.PendingAck

/** 전송하지 못한 명령 결과 큐의 저장소. */
interface PendingAckStore {
    suspend fun save(row: PendingAck)

    /** 재전송 대기 중인 ack 전부. */
    suspend fun all(): List<PendingAck>

    /**
     * Called after success, a 4xx refusal, or giving up.
     */
    suspend fun delete(commandId: String)

    /** 일시 실패 누적 — 시도 횟수를 하나 올린다. */
    suspend fun bump(commandId: String)
}
