/*
 * Corner radii in dp; the theme builds its Material shapes from chip and card.
 */
package kr.co.selraria.order.core.design

import androidx.compose.ui.unit.dp

/**
 * Border-radius scale.
 */
object Radius {
    val card = 16.dp
    /**
     * Oversized so a rounded shape clamps to fully round ends.
     */
    val pill = 999.dp
    val chip = 12.dp
    val badge = 4.dp
}
