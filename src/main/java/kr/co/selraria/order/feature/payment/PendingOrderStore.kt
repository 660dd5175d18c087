package kr.co.selraria.order.feature.payment

import kr.co.selraria.order.core.cache.PendingOrder

/** Storage for [PendingOrder] rows, addressed by TRID. */
interface PendingOrderStore {
    suspend fun delete(trid: String)

    suspend fun bump(trid: String)

    suspend fun all(): List<PendingOrder>
}
