/*
 * Holds the fixed list of five font weights that the app font offers, lightest first.
 */
package kr.co.selraria.order.core.design

import androidx.compose.ui.text.font.FontWeight

/**
 * 앱 폰트에서 사용하는 weight 목록.
 */
object AppFonts {
    /**
     * Listed in ascending order, from Normal (400) through ExtraBold (800).
     */
    val WEIGHTS: List<FontWeight> = listOf(
        FontWeight.Normal,
        FontWeight.Medium,
        FontWeight.SemiBold,
        FontWeight.Bold,
        FontWeight.ExtraBold,
    )
}
