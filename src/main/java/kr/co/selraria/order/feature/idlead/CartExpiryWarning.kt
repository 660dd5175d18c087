/*
 * Draws a full-screen dimmed overlay that warns the cart is about to expire. A centred card shows
 * a message, the remaining count and a notice. The caller owns the countdown: each new count
 * recomposes the card, and a tap anywhere on the overlay goes to onTouch. Both text lines pass a
 * catalog key and default wording through resolve, so without a resolver the default wording is
 * shown.
 */
package kr.co.selraria.order.feature.idlead

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme

/**
 * 화면 전체를 어둡게 덮고 남은 카운트를 보여 주는 장바구니 만료 경고 오버레이.
 * 아무 곳이나 터치하면 [onTouch] 가 호출된다.
 *
 * [resolve] 는 카탈로그 키와 기본 문구로 표시할 워딩을 고른다 — 기본값은 기본 문구를 그대로 쓴다.
 */
@Composable
fun CartExpiryWarning(
    count: Int,
    onTouch: () -> Unit,
    resolve: I18nResolver = { _, fallback -> fallback },
) {
    // Remembered so the same interaction source survives recomposition as count changes. Together
    // with indication = null, it keeps taps from drawing a ripple over the dimmed screen.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f))
            // 아무 데나 터치 → onTouch (눌림 표시 없음)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onTouch,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The outer 40dp padding is applied before clip and background, so it becomes a
        // transparent margin around the card. The inner padding sits inside the rounded surface.
        Column(
            modifier = Modifier
                .padding(40.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(NuruTheme.colors.surfaceCard)
                .padding(horizontal = 48.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                resolve("kiosk.cart.expiryWarning", "화면을 터치해서 주문을 완료해 주세요!"),
                color = NuruTheme.colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            // Shown as a plain integer with no clamping or formatting, so a count of 0 renders "0"
            // and a negative value renders with its minus sign.
            Text(
                count.toString(),
                modifier = Modifier.padding(top = 16.dp),
                color = NuruTheme.colors.brandRedOnSurface,
                fontSize = 64.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                resolve("kiosk.cart.expiryNotice", "잠시 후 담아두신 메뉴가 초기화됩니다"),
                modifier = Modifier.padding(top = 12.dp),
                color = NuruTheme.colors.textSecondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
