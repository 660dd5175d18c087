package kr.co.selraria.order.feature.agent

import kr.co.selraria.order.core.cache.PendingAck
import kotlin.coroutines.cancellation.CancellationException

/**
 * 결과 보고 보장 — 백엔드로 보내지 못한 명령 결과를 큐에 적재하고, 재시도 시 재전송한다.
 *
 * **저장 실패가 전송을 막지 않는다** — [submit]은 먼저 영속화를 시도하되, 저장소 예외를 삼킨 뒤 곧장
 * [trySend]로 전송한다.
 *
 * **HTTP 4xx 거절은 보고를 포기한다** — [statusOf]가 4xx를 돌려준 ack는 로그를 남기고 큐에서 지운다.
 * 그 외 전송 실패는 시도 횟수를 올려 재시도 대상으로 둔다. 시도 횟수가 [MAX_ATTEMPTS]에 이르면
 * [retryAll]이 보고를 포기하고 지운다.
 */
class PendingAckQueue(
    private val store: PendingAckStore,
    private val send: suspend (commandId: String, status: String, resultMessage: String?) -> Unit,
    // 전송 예외에서 HTTP 상태 코드를 꺼낸다. 알 수 없으면 null.
    private val statusOf: (Throwable) -> Int? = { null },
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = {},
) {
    /** 방금 작업을 끝낸 결과를 영속화한 뒤 곧바로 전송한다. */
    suspend fun submit(commandId: String, status: String, resultMessage: String?) {
        // A new ack starts at zero attempts. Only transient send failures raise the count.
        val ack = PendingAck(commandId, status, resultMessage, now(), 0)
        try {
            store.save(ack)
        } catch (e: Throwable) {
            // 저장 실패는 무시하고 전송만 시도한다.
        }
        // Sending happens even when saving failed, so a result can still reach the backend without
        // ever being queued.
        trySend(ack)
    }

    /**
     * 쌓인 결과를 재전송한다.
     * 시도 횟수가 [MAX_ATTEMPTS] 이상인 ack는 전송하지 않고 로그를 남긴 뒤 지운다.
     */
    suspend fun retryAll() {
        val pending = try {
            store.all()
        } catch (e: Throwable) {
            // If the store can't be read, this pass retries nothing; the rows stay for the next
            // call.
            emptyList()
        }
        for (ack in pending) {
            // Each failed transient send bumps once, so an ack gets 20 sends in total (submit plus
            // 19 retries) before it is dropped here.
            if (ack.attempts >= MAX_ATTEMPTS) {
                log("명령 결과 보고 포기(command=${ack.commandId}, ${ack.attempts}회)")
                try {
                    store.delete(ack.commandId)
                } catch (e: Throwable) {
                    // 삭제 실패는 다음 재시도에서 다시 처리된다.
                }
                continue
            }
            trySend(ack)
        }
    }

    private suspend fun trySend(ack: PendingAck) {
        try {
            send(ack.commandId, ack.status, ack.resultMessage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val code = statusOf(e)
            // A null or non-4xx code counts as transient and is retried.
            if (code != null && code in 400..499) {
                log("서버가 명령 결과를 받지 않는다(command=${ack.commandId}, $code) — 보고를 버린다")
                try {
                    store.delete(ack.commandId)
                } catch (ex: Throwable) {
                    // 정리 실패는 무시한다.
                }
            } else {
                try {
                    store.bump(ack.commandId)
                } catch (ex: Throwable) {
                    // 시도 횟수 갱신 실패는 무시한다.
                }
            }
            // Return so a failed send never reaches the delete below.
            return
        }
        try {
            store.delete(ack.commandId)
        } catch (e: Throwable) {
            // 정리 실패는 무시한다.
        }
    }

    companion object {
        /** 이 횟수 이상 시도한 ack는 보고를 포기한다. */
        const val MAX_ATTEMPTS = 20
    }
}
