package kr.co.selraria.order.feature.payment

/** The payment engine boundary: approve and cancel requests, each reporting a [PaymentResult]. */
interface PaymentPort {
    /**
     * Declined and Failed results become reason strings through PaymentFailReason.of.
     */
    suspend fun approve(request: ApproveRequest): PaymentResult
    suspend fun cancel(request: CancelRequest): PaymentResult
}
