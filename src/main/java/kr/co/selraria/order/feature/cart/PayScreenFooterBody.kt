/*
 * Stores the arguments of a payScreenFooter call and forwards them unchanged when invoked from a
 * composable; a null deliveryFee is passed through as null.
 */
package kr.co.selraria.order.feature.cart

import androidx.compose.runtime.Composable

class PayScreenFooterBody(
    private val total: Long,
    private val deliveryFee: Long?,
    private val deliveryFeeLoading: Boolean,
    private val estimate: ArrivalEstimate,
    private val count: Int,
    private val busy: Boolean,
    private val onBack: () -> Unit,
    private val onCheckout: () -> Unit,
    private val t: (String, String) -> String,
) {
    @Composable
    operator fun invoke() {
        // Nothing is computed here, so the creator must supply the final total, fee and count.
        payScreenFooter(
            total = total,
            deliveryFee = deliveryFee,
            deliveryFeeLoading = deliveryFeeLoading,
            estimate = estimate,
            count = count,
            busy = busy,
            onBack = onBack,
            onCheckout = onCheckout,
            t = t,
        )
    }
}
