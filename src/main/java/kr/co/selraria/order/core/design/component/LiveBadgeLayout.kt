/*
 * Holds the badges' 5 dp vertical padding constant.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.ui.unit.dp

object LiveBadgeLayout {
    /** 뱃지용 수직 패딩. */
    val VERTICAL_PADDING = 5.dp
}
