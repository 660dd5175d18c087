/*
 * Checkout progress states: Idle, then Validating, Paying and Submitting, ending in Done (order
 * number, paid amount, optional summary) or Error carrying an already-localized message.
 */
package kr.co.selraria.order.feature.payment

import kr.co.selraria.order.core.network.PaymentSummary

sealed interface CheckoutState {
    data object Idle : CheckoutState
    data object Validating : CheckoutState
    data object Paying : CheckoutState
    data object Submitting : CheckoutState

    data class Done(val orderNumber: String, val paidAmount: Long = 0, val paymentSummary: PaymentSummary? = null) : CheckoutState

    /** reason: 선택적인 오류 분류. */
    data class Error(val message: String, val reason: String? = null) : CheckoutState
}
