/*
 * Shows a customer-facing order status alert as a rounded card at the top center of the screen,
 * and closes it through GuestAlertCenter either on tap or after a five-second timer. The card has
 * a bold, translated status label from OrderStatusPresentation and, below it, an optional detail
 * line built by detailLine. The same translate callback is passed into detailLine, so the label
 * and the prep-time text use one lookup.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.OrderProgress
import kr.co.selraria.order.core.design.OrderStatusPresentation
import kr.co.selraria.order.core.notify.GuestAlertCenter
import kr.co.selraria.order.core.notify.OrderAlert

/** 5초가 지나면 토스트가 스스로 닫힌다(그 사이 탭해 닫을 수도 있다). */
private const val AUTO_DISMISS_MILLIS = 5_000L

/**
 * 고객 측 주문 상태 알림 배너(`OrderAlert`).
 *
 * - 화면 **상단 중앙**에 문장형으로 표시하고, 앞에 **빨간 원 점**을 둔다.
 * - 탭하거나 약 [AUTO_DISMISS_MILLIS]ms가 지나면 닫힌다.
 *
 * @param translate 키와 기본 문구를 받아 표시할 문구를 돌려준다. 기본값은 기본 문구를 그대로 쓴다.
 */
@Composable
fun OrderAlertToast(
    alert: OrderAlert,
    translate: (key: String, fallback: String) -> String = { _, fallback -> fallback },
) {
    // Keyed on alert.seq, so recomposing with the same seq keeps the current countdown, and a new
    // seq restarts it; if the toast leaves composition first, the coroutine is cancelled before
    // dismiss runs.
    LaunchedEffect(alert.seq) {
        delay(AUTO_DISMISS_MILLIS)
        GuestAlertCenter.dismiss(alert)
    }
    // The full-size Box only places the card at TopCenter; the first padding sits outside the clip
    // and clickable area as a margin, while the last padding is inner spacing inside the tappable
    // card.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Row(
            modifier = Modifier
                .padding(start = 16.dp, top = 20.dp, end = 16.dp)
                .widthIn(max = 560.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(NuruTheme.colors.surfaceCard)
                .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(16.dp))
                .clickable { GuestAlertCenter.dismiss(alert) }
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 붉은 링 없이 빨간 원 점만 단독으로 둔다.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(NuruTheme.colors.brandRed),
            )
            // The label is always shown, and a second Text is added only when detailLine returns
            // non-null.
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = translate(
                        OrderStatusPresentation.labelKey(alert.status),
                        OrderStatusPresentation.labelFallback(alert.status),
                    ),
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                detailLine(alert, translate)?.let { detail ->
                    Text(
                        text = detail,
                        color = NuruTheme.colors.textSecondary,
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

/**
 * 번호·예상 소요를 잇는 보조 문구. 둘 다 없으면 보이지 않는다.
 * 완료된 주문에는 조리 예상 시간을 붙이지 않는다.
 */
private fun detailLine(
    alert: OrderAlert,
    translate: (key: String, fallback: String) -> String,
): String? {
    // Example: orderNumber "A12", prepMinutes 7 and a status that is not Finished give ["A12", "조리
    // 예상 약 7분"], which becomes "A12 · 조리 예상 약 7분".
    val parts = buildList {
        // A blank order number is dropped rather than shown as an empty segment.
        if (alert.orderNumber.isNotBlank()) add(alert.orderNumber)
        // A null prepMinutes adds nothing, and a Finished status skips the estimate even when
        // minutes are present.
        alert.prepMinutes?.let { minutes ->
            if (OrderStatusPresentation.of(alert.status) != OrderProgress.Finished) {
                // The translated template must keep exactly one %d for format to fill in the
                // minutes.
                add(
                    translate(
                        "kiosk.orders.estimatedPrep",
                        "조리 예상 약 %d분",
                    ).format(minutes),
                )
            }
        }
    }
    // An empty list yields null, so no detail Text is drawn; a single part is returned without a
    // separator.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
