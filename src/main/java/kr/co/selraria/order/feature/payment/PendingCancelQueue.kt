package kr.co.selraria.order.feature.payment

import java.util.Locale

import kotlinx.serialization.json.Json

import kr.co.selraria.order.core.cache.PendingCancel
import kr.co.selraria.order.core.network.CancelCompleteRequest
import kr.co.selraria.order.feature.agent.PendingCancelCounts

/**
 * Keeps cancel-complete requests in [store] and submits them until they are settled.
 *
 * Outcomes of a failed submit:
 *  - **No response / 5xx** → the row's attempts are bumped and it stays queued.
 *  - **409 `VanIntentAlreadyUsedError`** → done only if [isOrderCancelled] confirms the
 *    order is cancelled; otherwise stranded.
 *  - **Any other status below 500** → stranded.
 */
class PendingCancelQueue internal constructor(
    private val store: PendingCancelStore,
    private val submit: suspend (CancelCompleteRequest) -> Unit,
    private val failureOf: (Throwable) -> SubmitFailure,
    /** Whether the order is already cancelled; `null` when that is unknown. */
    private val isOrderCancelled: suspend (orderId: String) -> Boolean? = { null },
    private val now: () -> Long = System::currentTimeMillis,
) {
    // Unknown keys are ignored, so stored JSON with extra fields still decodes in retryAll.
    private val json = Json { ignoreUnknownKeys = true }

    /** Saves the request, then tries to submit it. */
    suspend fun submitNew(request: CancelCompleteRequest): CancelSubmit {
        val row =
            PendingCancel(
                trid = request.trid,
                orderId = request.orderId,
                requestJson = json.encodeToString(CancelCompleteRequest.serializer(), request),
                createdAt = now(),
                attempts = 0,
            )
        // The row is saved before the submit, so if the process dies mid-call, retryAll still
        // finds it.
        store.save(row)
        return submitRow(row, request)
    }

    /** Resubmits every stored row still under [MAX_ATTEMPTS]; rows that fail to decode are skipped. */
    suspend fun retryAll() {
        // An unreadable store counts as empty, so retryAll does not throw on the read.
        val rows = runCatching { store.all() }.getOrDefault(emptyList())
        for (row in rows) {
            // Rows at the cap stay stored but are not submitted again.
            if (row.attempts >= MAX_ATTEMPTS) continue
            val request =
                runCatching {
                    json.decodeFromString(CancelCompleteRequest.serializer(), row.requestJson)
                }.getOrNull() ?: continue
            submitRow(row, request)
        }
    }

    /** The store's counts, or `null` when the store cannot be read. */
    suspend fun counts(): PendingCancelCounts? {
        return runCatching { store.counts() }.getOrNull()
    }

    private suspend fun submitRow(
        row: PendingCancel,
        request: CancelCompleteRequest,
    ): CancelSubmit {
        val error = runCatching { submit(request) }.exceptionOrNull()
        if (error == null) {
            store.delete(row.trid)
            return CancelSubmit.Done
        }

        val failure = failureOf(error)
        val status = failure.status
        // For example, status 503 with no code and message "timeout" gives "503 timeout"; no
        // status, no code and a null message gives "no_response".
        val reason = "${status ?: "no_response"} ${failure.code ?: error.message.orEmpty()}".trim()

        when {
            status == null || status >= 500 -> {
                store.bump(row.trid)
                return CancelSubmit.RetryLater(reason)
            }
            // A 409 for an already-used VAN intent is only settled if the order reads as cancelled.
            status == 409 && failure.code?.lowercase(Locale.ROOT) == "vanintentalreadyusederror" -> {
                // A failed check and a null answer are both treated as not cancelled, so the row
                // is stranded.
                val cancelled = runCatching { isOrderCancelled(row.orderId) }.getOrNull()
                if (cancelled == true) {
                    store.delete(row.trid)
                    return CancelSubmit.Done
                }
                store.strand(row.trid)
                return CancelSubmit.Stranded(reason)
            }
            else -> {
                store.strand(row.trid)
                return CancelSubmit.Stranded(reason)
            }
        }
    }

    companion object {
        /** Rows with this many attempts are skipped by [retryAll]. */
        const val MAX_ATTEMPTS = 20
    }
}
