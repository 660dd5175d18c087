/*
 * Named spacing steps in dp, from 4 up to 32.
 */
package kr.co.selraria.order.core.design

import androidx.compose.ui.unit.dp

object Space {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
