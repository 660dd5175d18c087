package kr.co.selraria.order.feature.payment

/** What a [PaymentPort] reports back. */
sealed interface PaymentResult {
    /** Approved, with the raw request and response telegrams. */
    data class Approved(
        val rawRequest: ByteArray,
        val rawResponse: ByteArray,
    ) : PaymentResult

    /** Declined with response [status]; [rawResponse] may be `null`. */
    data class Declined(
        val status: Char,
        val rawRequest: ByteArray,
        val rawResponse: ByteArray?,
    ) : PaymentResult

    /**
     * Not started or failed. [reason] is a machine token; [errorClass], when non-null, is the
     * simple name of the Throwable that caused the failure.
     */
    data class Failed(
        val reason: String,
        val errorClass: String? = null,
    ) : PaymentResult
}
