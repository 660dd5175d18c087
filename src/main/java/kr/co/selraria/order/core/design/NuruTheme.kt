package kr.co.selraria.order.core.design

import androidx.compose.runtime.Composable

/**
 * 현재 공급된 Nuru 팔레트에 접근하는 entry point.
 */
object NuruTheme {
    val colors: NuruColors
        /**
         * Static local: providing a different palette recomposes the whole provided subtree.
         */
        @Composable get() = LocalNuruColors.current
}
