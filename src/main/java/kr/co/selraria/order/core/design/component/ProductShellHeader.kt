package kr.co.selraria.order.core.design.component

import androidx.compose.ui.graphics.vector.ImageVector

/** 헤더 packet — title + meta + deliveryFee + onBack + icon + thumbnailUrl + accent. */
data class ProductShellHeader(
    val title: String,
    val meta: String?,
    val deliveryFee: Long?,
    val onBack: () -> Unit,
    val icon: ImageVector? = null,
    val thumbnailUrl: String? = null,
    val accent: String? = null,
)
