package kr.co.selraria.order.feature.payment

/**
 * Maps a [PaymentResult] to a short failure-reason string with a fixed grammar, or `null` for
 * an approval.
 *
 * OUTPUT CONTRACT
 * ──────────────────────────────────────────────────────────
 *   BNF: out = "failed" / fixed / "declined:" status ( " code=" dig4 )?
 *                       / "kscat_launch_failed:" simpleName
 *   fixed ∈ FIXED_FAILURES
 *   status = digit / ALPHA / "?"     dig4 = ASCII digit×4
 *   simpleName ∈ ALLOWED_EXCEPTIONS, otherwise "other"
 *   |out| ≤ MAX_LEN. Anything not matching [OUTPUT_RULE] becomes "failed".
 *
 * Never throws; any internal error yields `null`.
 */
object PaymentFailReason {

    /** Offsets and length of the status and response-code fields in a response telegram. */
    const val STATUS_OFFSET = 40
    /**
     * Offsets count from the start of the full telegram, including the 4-byte length prefix:
     * status is byte 40 and the response code is bytes 41..44, as laid out by MockTelegram.
     */
    const val CODE_OFFSET = 41
    const val CODE_LEN = 4

    /** Upper bound on the length of an emitted reason. */
    const val MAX_LEN = 80

    /**
     * Every fixed token is lowercase with underscores, so it matches the first OUTPUT_RULE branch.
     * The bare "kscat_launch_failed" therefore passes through.
     */
    const val FAILED = "failed"
    const val KSCAT_LAUNCH_FAILED = "kscat_launch_failed"
    const val NO_RESPONSE = "no_response"
    const val OTHER_EXCEPTION = "other"

    /** Failure reasons passed through unchanged. */
    val FIXED_FAILURES: Set<String> = setOf(
        "terminal_not_configured",
        "kscat_not_installed",
        "kscat_tampered",
        "kscat_busy",
        NO_RESPONSE,
        KSCAT_LAUNCH_FAILED,
    )

    /**
     * Exception simple names allowed in the [KSCAT_LAUNCH_FAILED] form; any other class name is
     * reported as [OTHER_EXCEPTION].
     */
    val ALLOWED_EXCEPTIONS: Set<String> = setOf(
        "ActivityNotFoundException", "SecurityException",
        "IllegalStateException", "IllegalArgumentException", "NullPointerException",
        "UnsupportedOperationException", "IndexOutOfBoundsException",
        "ArrayIndexOutOfBoundsException", "CancellationException", "JobCancellationException",
        "TimeoutCancellationException", "IOException", "RuntimeException", "Exception",
    )

    /** Grammar every emitted reason must match. */
    private val OUTPUT_RULE = Regex(
        "^(?:[a-z_]{1,40}|" +
            "declined:[0-9A-Za-z?](?: code=[0-9]{4})?|" +
            "kscat_launch_failed:[A-Za-z]{1,40})\$",
    )

    /** Exactly four ASCII digits. */
    private val ASCII_DIGITS_4 = Regex("^[0-9]{4}$")

    /**
     * Any exception inside becomes null, the same as an approval. Only this entry point applies
     * guard; declined() and failed() called directly are unchecked.
     */
    fun of(result: PaymentResult): String? = runCatching {
        when (result) {
            is PaymentResult.Approved -> null // an approval has no fail reason
            is PaymentResult.Declined -> guard(declined(result.status, result.rawResponse))
            is PaymentResult.Failed -> guard(failed(result.reason, result.errorClass))
        }
    }.getOrNull()

    /** `declined:<status>`, plus ` code=<dig4>` when [rawResponse] carries a 4-digit response code. */
    fun declined(status: Char, rawResponse: ByteArray?): String = buildString {
        append("declined:").append(safeStatus(status))
        if (rawResponse == null) return@buildString
        // A code needs at least 45 bytes. Shorter or null responses still yield
        // "declined:<status>" with no code.
        if (rawResponse.size < CODE_OFFSET + CODE_LEN) return@buildString // too short for a code
        // Non-ASCII bytes decode to replacement characters, which fail the digit check, so no code
        // is appended.
        val code = String(rawResponse, CODE_OFFSET, CODE_LEN, Charsets.US_ASCII)
        if (ASCII_DIGITS_4.matches(code)) append(" code=").append(code)
    }

    /**
     * With an [errorClass], the launch-failure form naming the allowed class (or
     * [OTHER_EXCEPTION]); otherwise [reason] if it is a fixed failure, else [FAILED].
     */
    fun failed(reason: String?, errorClass: String? = null): String =
        if (errorClass != null) "$KSCAT_LAUNCH_FAILED:${errorClass.takeIf { it in ALLOWED_EXCEPTIONS } ?: OTHER_EXCEPTION}"
        else reason?.takeIf { it in FIXED_FAILURES } ?: FAILED

    /** Replaces anything too long or outside [OUTPUT_RULE] with [FAILED]. */
    private fun guard(s: String): String =
        if (s.length <= MAX_LEN && OUTPUT_RULE.matches(s)) s else FAILED

    /** Keeps ASCII letters and digits; anything else becomes `?`. */
    private fun safeStatus(c: Char): Char = if (c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z') c else '?'
}
