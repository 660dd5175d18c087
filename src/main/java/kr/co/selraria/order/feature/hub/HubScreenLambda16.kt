/*
 * Holds a fixed set of hub-screen values and, when invoked with a Composer and an Int, passes them
 * all to hubScreenContent. The Composer and Int are appended as the last two arguments.
 */
package kr.co.selraria.order.feature.hub

import androidx.compose.runtime.Composer
import kr.co.selraria.order.core.design.ThemeMode

/**
 * Every field is set once at construction and only read by invoke. Each call therefore renders
 * with the same captured values.
 */
class HubScreenLambda16(
    val `$onAttachParent`: String,
    val `$detachInnerWidth`: String,
    val `$loadFailedMsg`: String,
    val `$t`: String,
    val `$pluginBadges`: String,
    val `$fallbackHeader`: String,
    val `$storeStatus`: Boolean,
    val `$themeMode`: ThemeMode,
    val `$onToggleTheme`: (Any?) -> Unit,
    val `$menuOpen`: () -> Unit,
    val `$logout`: () -> Unit,
    val `$tileColumns`: List<Any?>,
    val `$computedBadges`: () -> Unit,
    val `$TILE_GAP`: Int,
    val `$openTile`: () -> Unit,
    val `$tileUnit`: (Any?, Any?) -> Any?,
    val `$$dirty`: Int,
    val `$$dirty1`: Int,
    val `$$changed`: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // This is a positional call. Six Strings in a row ($onAttachParent through
        // $fallbackHeader) and several () -> Unit values share types, so a swap among them would
        // still compile. The order must match hubScreenContent's parameters.
        hubScreenContent(
            `$onAttachParent`, `$detachInnerWidth`, `$loadFailedMsg`, `$t`, `$pluginBadges`, `$fallbackHeader`,
            `$storeStatus`, `$themeMode`, `$onToggleTheme`, `$menuOpen`, `$logout`, `$tileColumns`, `$computedBadges`,
            `$TILE_GAP`, `$openTile`, `$tileUnit`, `$$dirty`, `$$dirty1`, `$$changed`, p1, p2
        )
    }
}
