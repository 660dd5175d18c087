package kr.co.selraria.order.feature.payment

import kr.co.selraria.order.core.cache.PendingCancel
import kr.co.selraria.order.feature.agent.PendingCancelCounts

/** Storage for the rows kept by [PendingCancelQueue], addressed by TRID. */
interface PendingCancelStore {
    suspend fun save(row: PendingCancel)

    suspend fun delete(trid: String)

    /**
     * Called only for no-response or 5xx failures; retryAll compares the row's attempts with
     * MAX_ATTEMPTS.
     */
    suspend fun bump(trid: String)

    /**
     * Called for statuses below 500 that are not settled.
     */
    suspend fun strand(trid: String)

    suspend fun all(): List<PendingCancel>

    suspend fun counts(): PendingCancelCounts
}
