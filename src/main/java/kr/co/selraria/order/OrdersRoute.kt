/*
 * Shows the guest's orders with the configured pickup point. Orders and the loading flag come from
 * state passed in, and pickup details come from the admin view model. Back pops to the hub and
 * keeps it on the stack.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kr.co.selraria.order.core.network.GuestOrder
import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.orders.OrdersScreen

@Composable
internal fun AnimatedContentScope.OrdersRoute(
    adminVm: KioskAdminViewModel,
    nav: NavHostController,
    vm: RoomOrderViewModel,
    langState: State<String>,
    ordersState: State<List<GuestOrder>>,
    ordersLoadingState: State<Boolean>,
    entry: NavBackStackEntry,
) {
    val pickupPointName by adminVm.pickupPointName.collectAsState()
    val pickupPointFloor by adminVm.pickupPointFloor.collectAsState()
    val pickupPointDescription by adminVm.pickupPointDescription.collectAsState()
    val orders by ordersState
    val ordersLoading by ordersLoadingState
    val backToHub: () -> Unit = remember(nav) { { nav.popBackStack("hub", inclusive = false) } }
    // The lambda looks up the key in the current language, and a result equal to the key counts as
    // missing. For example, if t("orders.title") returns "orders.title", the fallback is shown
    // instead. langState.value is read inside the lambda, so a language change applies without
    // remembering it again.
    val orderText =
        remember(vm, langState) {
            { key: String, fallback: String ->
                vm.strings.t(key, langState.value).takeUnless { it == key } ?: fallback
            }
        }
    return OrdersScreen(
        orders = orders,
        loading = ordersLoading,
        onBack = backToHub,
        pickupPointName = pickupPointName,
        pickupPointFloor = pickupPointFloor,
        pickupPointDescription = pickupPointDescription,
        localize = orderText,
    )
}
