/*
 * Captures the values the hub's main content needs and replays them into hubScreenMainContent when
 * invoked as a (Composer, Int) function. The Composer and Int given to invoke become the final two
 * arguments, after the four Int fields $$dirty, $$dirty1, $$dirty2 and $$changed.
 */
package kr.co.selraria.order.feature.hub

import androidx.compose.runtime.Composer
import kr.co.selraria.order.core.design.ThemeMode

/**
 * All 30 constructor values are public vals that only invoke reads. Nothing is recomputed per
 * call, so rendering with different values needs a new instance.
 */
class HubScreenLambda7(
    val `$tiles`: List<Any?>,
    val `$storeName`: String,
    val `$lang`: String,
    val `$headerTitle`: String,
    val `$headerSubtitle`: String,
    val `$noticeText`: String,
    val `$footerText`: String,
    val `$versionLabel`: String,
    val `$pendingCount`: Int,
    val `$refreshedAt`: Long,
    val `$storeStatus`: Boolean,
    val `$themeMode`: ThemeMode,
    val `$onToggleTheme`: (Any?) -> Unit,
    val `$tileColumns`: List<Any?>,
    val `$onTileClick`: (Any?) -> Unit,
    val `$onSelect`: (Any?) -> Unit,
    val `$menuOpen`: () -> Unit,
    val `$logout`: () -> Unit,
    val `$computedBadges`: Map<Any?, Any?>,
    val `$t`: (Any?, Any?) -> Any?,
    val `$fallbackHeader`: String,
    val `$tileContent`: (Any?, Any?) -> Any?,
    val `$onRefresh`: () -> Unit,
    val `$TILE_GAP`: Int,
    val `$openTile`: () -> Unit,
    val `$tileUnit`: (Any?, Any?) -> Any?,
    val `$$dirty`: Int,
    val `$$dirty1`: Int,
    val `$$dirty2`: Int,
    val `$$changed`: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments are positional. Seven consecutive Strings ($storeName through $versionLabel),
        // the several () -> Unit callbacks and the trailing Ints can be reordered without a
        // compile error. The order must therefore be checked against hubScreenMainContent's
        // parameters whenever either side changes.
        hubScreenMainContent(
            `$tiles`, `$storeName`, `$lang`, `$headerTitle`, `$headerSubtitle`, `$noticeText`, `$footerText`,
            `$versionLabel`, `$pendingCount`, `$refreshedAt`, `$storeStatus`, `$themeMode`, `$onToggleTheme`,
            `$tileColumns`, `$onTileClick`, `$onSelect`, `$menuOpen`, `$logout`, `$computedBadges`, `$t`,
            `$fallbackHeader`, `$tileContent`, `$onRefresh`, `$TILE_GAP`, `$openTile`, `$tileUnit`, `$$dirty`,
            `$$dirty1`, `$$dirty2`, `$$changed`, p1, p2
        )
    }
}
