package kr.co.selraria.order

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * While the inquiry window is open, pops back to the "hub" route if another
 * route is showing. Any failure from popBackStack is swallowed.
 */
internal fun popToHubIfInquiryOpen(nav: NavHostController, inquiryOpen: MutableState<Boolean>) {
  // Does nothing while the inquiry window is closed.
  if (!inquiryOpen.value) return
  val route = nav.currentBackStackEntry?.destination?.route
  // A null route means nothing is showing; on the hub there is nothing to pop.
  if (route != null && route != "hub") {
    // inclusive = false keeps the hub entry itself on the stack.
    runCatching { nav.popBackStack("hub", inclusive = false) }
  }
}
