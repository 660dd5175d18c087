/*
 * Retries pending orders, then pending cancels, one after the other.
 */
package kr.co.selraria.order

import kr.co.selraria.order.feature.payment.CheckoutViewModel

internal suspend fun CheckoutViewModel.retryPendingCheckouts() {
    retryPendingOrders()
    retryPendingCancels()
}
