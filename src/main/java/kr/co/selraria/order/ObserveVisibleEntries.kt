package kr.co.selraria.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import kr.co.selraria.order.feature.hub.HubNav

/**
 * Backstop: if the back stack ever ends up with zero visible entries,
 * recover to the hub.
 */
@Composable
internal fun ObserveVisibleEntries(
  nav: NavHostController,
  reportNavEmpty: (String) -> Unit,
) {
  // Keyed on nav: collection restarts only when the controller instance changes.
  LaunchedEffect(nav) {
    // Every emission is checked, including the first, so an empty stack triggers recovery.
    nav.visibleEntries.collect { entries ->
      if (entries.isEmpty()) HubNav.ensureHub(nav, "visible_empty", reportNavEmpty)
    }
  }
}
