/*
 * Sends a batch of diagnostic event DTOs, returning one of three send outcomes.
 */
package kr.co.selraria.order.feature.diagnostics

import kr.co.selraria.order.core.network.DiagnosticEventDto

/** 진단 로그 전송 경계. */
interface DiagnosticSendPort {
    suspend fun send(events: List<DiagnosticEventDto>): DiagnosticSendResult
}
