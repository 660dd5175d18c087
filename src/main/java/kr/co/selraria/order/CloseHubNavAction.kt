/*
 * Binds a navigation controller and one back stack entry so that a no-argument call asks
 * HubNav.closeSelf to close that entry by its id. The reportNavEmpty callback is passed through,
 * and closeSelf's result is returned.
 */
package kr.co.selraria.order

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kr.co.selraria.order.feature.hub.HubNav

/**
 * 현재 백스택 항목을 허브 네비게이션에서 닫는다([HubNav.closeSelf] 위임).
 */
internal class CloseHubNavAction(
    private val nav: NavHostController,
    private val entry: NavBackStackEntry,
    private val reportNavEmpty: (String) -> Unit,
) {
    operator fun invoke(): HubNav.SelfCloseResult = HubNav.closeSelf(nav, entry.id, reportNavEmpty)
}
