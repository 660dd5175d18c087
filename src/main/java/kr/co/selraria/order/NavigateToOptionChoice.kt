package kr.co.selraria.order

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * Opens the product screen for the product that still needs an option choice,
 * unless that product's screen is already showing, then consumes the request.
 */
internal fun NavigateToOptionChoice(
  nav: NavHostController,
  vm: RoomOrderViewModel,
  optionChoiceNeeded: State<String?>,
) {
  val next = optionChoiceNeeded.value ?: return
  // Both the route prefix and the productId argument must match, so another product's screen still
  // navigates.
  val onProductRoute = nav.currentBackStackEntry?.destination?.route?.startsWith("product") == true &&
    nav.currentBackStackEntry?.arguments?.getString("productId") == next
  if (!onProductRoute) nav.navigate("product/$next")
  // Consumed whether or not navigation happened, so each request acts once.
  vm.consumeOptionChoiceNeeded()
}
