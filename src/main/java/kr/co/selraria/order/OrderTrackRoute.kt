/*
 * Shows the order tracking screen from the checkout state and wires its three exits to navigation.
 * Every exit first resets the checkout view model, so leaving never keeps a stale checkout. The
 * exits differ in where they land: the hub, the previous entry, or the orders list opened above
 * the hub.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kr.co.selraria.order.feature.catalog.AdultGate
import kr.co.selraria.order.feature.ordertrack.OrderTrackScreen
import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.search.VoicePrompts

@Composable
internal fun AnimatedContentScope.OrderTrackRoute(
    checkoutVm: CheckoutViewModel,
    nav: NavHostController,
    vm: RoomOrderViewModel,
    localize: (String, String) -> String,
    entry: NavBackStackEntry,
) {
    val checkout by checkoutVm.state.collectAsState()
    // Also locks AdultGate and resets VoicePrompts so the next guest starts fresh. The "hub" entry
    // itself stays on the stack.
    val backToHub: () -> Unit = remember(checkoutVm, nav) {
        {
            checkoutVm.reset()
            AdultGate.lock()
            VoicePrompts.resetForNewGuest()
            nav.popBackStack("hub", inclusive = false)
        }
    }
    val popBack: () -> Unit =
        remember(checkoutVm, nav) {
            {
                checkoutVm.reset()
                nav.popBackStack()
            }
        }
    val openOrders: () -> Unit =
        remember(checkoutVm, vm, nav) {
            {
                checkoutVm.reset()
                // Orders are requested before navigating so the list starts loading at once.
                // Popping to the hub first puts the orders screen directly above it.
                vm.loadOrders()
                nav.popBackStack("hub", inclusive = false)
                nav.navigate("orders")
            }
        }
    return OrderTrackScreen(
        state = checkout,
        onDone = backToHub,
        onRetry = popBack,
        onViewOrders = openOrders,
        localize = localize,
    )
}
