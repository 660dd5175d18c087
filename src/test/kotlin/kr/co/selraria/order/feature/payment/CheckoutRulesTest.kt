/*
 * Checks the checkout's rules on their own, without the app: phone checks, the per-number consent,
 * the VAT split, reason strings for declines and failures, and the keys of the guest's error
 * texts. The two queue tests drive PendingOrderReconciler and PendingCancelQueue through in-memory
 * stores keyed by trid, a submit lambda that records each request and then throws Refused when one
 * is given, a mapper that turns Refused into SubmitFailure, and a server lookup that returns a
 * fixed map. The clock stays at a fixed value, so each row's age sets its creation time.
 */
package kr.co.selraria.order.feature.payment

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kr.co.selraria.order.core.cache.PendingCancel
import kr.co.selraria.order.core.cache.PendingOrder
import kr.co.selraria.order.core.network.CancelCompleteRequest
import kr.co.selraria.order.core.network.CreateOrderRequest
import kr.co.selraria.order.core.network.OrderItemInput
import kr.co.selraria.order.feature.agent.PendingCancelCounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the checkout rests on: phone, VAT, decline reasons, error texts, the pending-order and cancel queues. */
class CheckoutRulesTest {

    @Test fun phoneRule() {
        // Hyphenated numbers and a plus-prefixed run of digits pass, while the same mobile digits
        // without hyphens, short groups, and a plus form with a leading zero or no digits after
        // the country code fail.
        for (ok in listOf("010-1234-5678", "02-1234-5678", "031-123-4567", "0505-123-4567", "1588-1234", "+821012345678"))
            assertTrue(ok, GuestPhoneRule.isValid(ok))
        for (bad in listOf("01012345678", "010-1234-567", "010-", "+0101234567", "+82"))
            assertFalse(bad, GuestPhoneRule.isValid(bad))
        // Only a typed personal number in a wrong form stops the payment.
        assertTrue(GuestPhoneRule.blocksBeforePayment(GuestPhoneKind.PERSONAL, "010-12"))
        // A blank personal number and free text under FACILITY both leave the payment open.
        assertFalse(GuestPhoneRule.blocksBeforePayment(GuestPhoneKind.PERSONAL, " "))
        assertFalse(GuestPhoneRule.blocksBeforePayment(GuestPhoneKind.FACILITY, "front desk"))
    }

    @Test fun consentIsKeptPerNumber() {
        // Agreeing before a phone is set records nothing, and setting a new number clears the
        // consent given for the old one.
        val store = GuestContactStore()
        store.agree(PRIVACY_POLICY_VERSION)
        assertEquals(null, store.state.value.consentVersion)
        store.setPhone("010-1234-5678", GuestPhoneKind.PERSONAL)
        store.agree(PRIVACY_POLICY_VERSION)
        assertEquals("v1", store.state.value.consentVersion)
        store.setPhone("02-1234-5678", GuestPhoneKind.FACILITY)
        assertEquals(GuestContact("02-1234-5678", GuestPhoneKind.FACILITY, null), store.state.value)
    }

    @Test fun vatSplit() {
        // 13,800 taxable: VAT 1,254 (10/110, rounded down), supply 12,546.
        assertEquals(VatBreakdown(vat = 1254, supplyAmount = 12546, taxFreeAmount = 0), VatCalculator.breakdown(13800))
        // The second argument is the tax-free amount, so an order that is all tax-free has zero
        // VAT and zero supply.
        assertEquals(VatBreakdown(vat = 0, supplyAmount = 0, taxFreeAmount = 9900), VatCalculator.breakdown(0, 9900))
        // A negative amount must throw rather than return a breakdown.
        assertTrue(runCatching { VatCalculator.breakdown(-1) }.isFailure)
    }

    @Test fun declineAndFailureReasons() {
        // A 60-byte response filled with spaces, with "7001" written at CODE_OFFSET, so the reason
        // carries the code read from that offset.
        val response = ByteArray(60) { ' '.code.toByte() }.also { "7001".toByteArray().copyInto(it, PaymentFailReason.CODE_OFFSET) }
        assertEquals("declined:X code=7001", PaymentFailReason.of(PaymentResult.Declined('X', ByteArray(0), response)))
        // A non-ASCII decline code shows as "?", and a null response leaves out the code part.
        assertEquals("declined:?", PaymentFailReason.of(PaymentResult.Declined('한', ByteArray(0), null)))
        assertEquals("kscat_tampered", PaymentFailReason.of(PaymentResult.Failed("kscat_tampered")))
        // Failure texts outside the known ones become "failed", so the digits in this message do
        // not reach the reason.
        assertEquals("failed", PaymentFailReason.of(PaymentResult.Failed("card number 1234")))
        // The second argument names an exception, and a name that is not known maps to "other".
        assertEquals("kscat_launch_failed:other", PaymentFailReason.of(PaymentResult.Failed("x", "MySecretException")))
        assertEquals(null, PaymentFailReason.of(PaymentResult.Approved(ByteArray(0), ByteArray(0))))
    }

    @Test fun errorTexts() {
        // After approval the guest is told not to pay again, unless the server says the payment needs a refund.
        assertEquals("kiosk.error.approvedNotSubmitted", CheckoutErrors.afterApproval(503, "order_intake_paused").key)
        // The third argument is the payment status, which here outweighs the null error code.
        assertEquals("kiosk.error.amountMismatchApproved", CheckoutErrors.afterApproval(503, null, "captured_needs_refund").key)
        assertEquals("kiosk.error.paymentUnverified", CheckoutErrors.afterApproval(422, "van_amount_mismatch").key)
        // Before approval: payment status, then error code, then HTTP status.
        assertEquals("kiosk.error.soldOut", CheckoutErrors.of(409, "SOLDOUT").key)
        assertEquals("kiosk.error.orderConflict", CheckoutErrors.of(409, "something_new").key)
        assertEquals("kiosk.error.invalidGuestPhone", CheckoutErrors.of(422, "invalid_guest_phone").key)
        // A "declined" payment status wins over both the 402 and the error code.
        assertEquals("kiosk.error.cardDeclined", CheckoutErrors.of(402, "soldout", "declined").key)
        assertEquals("kiosk.error.orderFailed", CheckoutErrors.of(null, null).key)
    }

    // ── pending orders ─────────────────────────────────────────
    private class Orders(vararg rows: PendingOrder) : PendingOrderStore {
        /**
         * associateBy keeps the last row for a repeated trid, so each trid has one row.
         */
        val rows = rows.associateBy { it.trid }.toMutableMap()
        override suspend fun all() = rows.values.toList()
        override suspend fun delete(trid: String) { rows.remove(trid) }
        /**
         * getValue throws when the trid is missing, so bump is only valid for a row that is still
         * stored.
         */
        override suspend fun bump(trid: String) { rows[trid] = rows.getValue(trid).let { it.copy(attempts = it.attempts + 1) } }
    }

    private class Refused(val status: Int?, val code: String?) : Exception()

    private val now = 10_000_000L
    private val cart = listOf(OrderItemInput("p-shin-cup", 1, 1800))

    private fun row(trid: String, key: String, attempts: Int = 0, age: Long = 0, items: List<OrderItemInput> = cart) = PendingOrder(
        trid, Json.encodeToString(CreateOrderRequest.serializer(), CreateOrderRequest("store-cvs", "delivery", key, items)), now - age, attempts,
    )

    /**
     * The key is recorded before the throw, so sent lists every attempt, including refused ones.
     */
    private fun reconciler(store: Orders, sent: MutableList<String>, fail: Refused?, server: Map<String, ServerOrderRef> = emptyMap()) =
        PendingOrderReconciler(
            store,
            { sent += it.idempotencyKey; fail?.let { e -> throw e } },
            { server },
            failureOf = { (it as Refused).let { e -> SubmitFailure(e.status, e.code) } },
            now = { now },
        )

    @Test fun pendingOrdersAreResentUntilTheServerHasThem() = runBlocking {
        // Accepted: the row goes. Refused (5xx): it stays with one more attempt. At the limit: not sent again.
        var store = Orders(row("t1", "k1"), row("t2", "k2", attempts = CheckoutViewModel.MAX_RETRY_ATTEMPTS))
        var sent = mutableListOf<String>()
        reconciler(store, sent, null).retryAll()
        assertEquals(listOf("k1"), sent); assertEquals(setOf("t2"), store.rows.keys)
        store = Orders(row("t1", "k1"))
        // The same sent list is reused, so later calls append to it.
        reconciler(store, sent, Refused(503, "order_intake_paused")).retryAll()
        assertEquals(1, store.rows.getValue("t1").attempts)
        // A duplicate key means an earlier try got through: gone only if the server lists that key.
        reconciler(store, sent, Refused(409, "duplicate_idempotency_key")).retryAll()
        assertEquals(2, store.rows.getValue("t1").attempts)
        // Once the lookup lists "k1", the duplicate-key refusal settles the row and it is deleted.
        reconciler(store, sent, Refused(409, "duplicate_idempotency_key"), mapOf("k1" to ServerOrderRef("0007", 4800))).retryAll()
        assertTrue(store.rows.isEmpty())
    }

    @Test fun theGuardStopsASecondPaymentForTheSameCart() = runBlocking {
        val sent = mutableListOf<String>()
        // Another cart, or the same cart saved more than 30 minutes ago, does not stop the payment.
        val other = Orders(row("t1", "k1", items = listOf(OrderItemInput("p-shin-cup", 2, 1800))), row("t2", "k2", age = 31 * 60_000L))
        // Refused is passed, but neither row matches the cart, so the guard returns Clear.
        assertEquals(PaymentGuard.Clear, reconciler(other, sent, Refused(503, null)).guardBeforePayment("store-cvs", cart))
        // Same cart, still refused: unconfirmed, no new payment.
        val same = Orders(row("t1", "k1"))
        assertEquals(PaymentGuard.Unconfirmed, reconciler(same, sent, Refused(503, null)).guardBeforePayment("store-cvs", cart))
        // Same cart past the retry limit, found on the server: already ordered, with that order.
        val found = Orders(row("t1", "k1", attempts = CheckoutViewModel.MAX_RETRY_ATTEMPTS))
        val order = ServerOrderRef("0007", 4800)
        assertEquals(PaymentGuard.AlreadyOrdered(order), reconciler(found, sent, null, mapOf("k1" to order)).guardBeforePayment("store-cvs", cart))
        // The guard deletes the matched row as it reports the order.
        assertTrue(found.rows.isEmpty())
    }

    // ── pending cancels ────────────────────────────────────────
    private class Cancels : PendingCancelStore {
        val rows = mutableMapOf<String, PendingCancel>()
        override suspend fun save(row: PendingCancel) { rows[row.trid] = row }
        override suspend fun delete(trid: String) { rows.remove(trid) }
        override suspend fun bump(trid: String) { rows[trid] = rows.getValue(trid).let { it.copy(attempts = it.attempts + 1) } }
        /**
         * strand sets attempts straight to MAX_ATTEMPTS, and counts then reports such rows in its
         * second value.
         */
        override suspend fun strand(trid: String) { rows[trid] = rows.getValue(trid).copy(attempts = PendingCancelQueue.MAX_ATTEMPTS) }
        override suspend fun all() = rows.values.toList()
        override suspend fun counts() = PendingCancelCounts(rows.size, rows.values.count { it.attempts >= PendingCancelQueue.MAX_ATTEMPTS })
    }

    @Test fun cancelLedgerQueue() = runBlocking {
        val body = CancelCompleteRequest("ord-1", "261213000001", "cmVx", "cmVz", "관리자 취소")
        // The last lambda answers whether the order reads as cancelled, and null means that is not
        // known.
        fun queue(store: Cancels, fail: Refused?, cancelled: Boolean? = null) = PendingCancelQueue(
            store, { fail?.let { throw it } }, { (it as Refused).let { e -> SubmitFailure(e.status, e.code) } }, { cancelled },
        )
        val store = Cancels()
        // A 503 on the first send saves the row with one attempt and asks for a later retry.
        assertTrue(queue(store, Refused(503, null)).submitNew(body) is CancelSubmit.RetryLater)
        assertEquals(1, store.rows.getValue(body.trid).attempts)
        queue(store, null).retryAll()
        assertTrue(store.rows.isEmpty())
        // The intent was used already: settled only when the order reads as cancelled, else stranded and not retried.
        assertEquals(CancelSubmit.Done, queue(store, Refused(409, "VanIntentAlreadyUsedError"), cancelled = true).submitNew(body))
        // With no reading of the order, the row is stranded at MAX_ATTEMPTS instead of being
        // deleted.
        assertTrue(queue(store, Refused(409, "VanIntentAlreadyUsedError"), cancelled = null).submitNew(body) is CancelSubmit.Stranded)
        val sent = mutableListOf<CancelCompleteRequest>()
        // This queue would record every resend, but the stranded row is not sent again.
        PendingCancelQueue(store, { sent += it }, { SubmitFailure(null, null) }).retryAll()
        assertTrue(sent.isEmpty())
        // One row remains and it is stranded, so both counts are 1.
        assertEquals(PendingCancelCounts(1, 1), queue(store, null).counts())
    }
}
