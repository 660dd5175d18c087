/*
 * Renders one guest order as a card by mapping its status through OrderStatusPresentation. The
 * derived progress picks the badge tone and decides whether the prep-time line appears. The status
 * together with the order method produces the step track that StepTrackRow draws. Every visible
 * string goes through the t lookup with a Korean fallback, so a missing key still shows text. The
 * pickup-point strings come from the caller rather than from the order, and blank ones count as
 * absent. StepTrackRow draws either one stopped-status line or a row of equal-width step columns,
 * coloured by comparing each index with the current one.
 */
package kr.co.selraria.order.feature.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.OrderProgress
import kr.co.selraria.order.core.design.OrderStatusPresentation
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.RelativeTime
import kr.co.selraria.order.core.design.component.BadgeTone
import kr.co.selraria.order.core.design.component.NuruBadge
import kr.co.selraria.order.core.design.component.NuruCard
import kr.co.selraria.order.core.design.tabularNums
import kr.co.selraria.order.core.network.GuestOrder

/**
 * 주문 한 건의 카드: 주문번호·상대 시각·상태 배지, 품목과 금액, 진행 단계(또는 종료 안내),
 * 일부 매장 접수 불가 안내, 조리 예상 시간, 그리고 픽업 주문이면 수령 장소.
 * 픽업 장소 값은 빈 문자열이면 없는 것으로 본다.
 */
@Composable
fun OrderCard(
    order: GuestOrder,
    pickupPointName: String,
    pickupPointFloor: String,
    pickupPointDescription: String,
    t: UiStrings,
    nowMillis: Long = System.currentTimeMillis(),
) {
    // The progress is computed once and used twice: for the badge tone and for the prep-time
    // condition further down.
    val progress = OrderStatusPresentation.of(order.status)
    val tone = when {
        // The order of the branches matters. The three end statuses are tested first, so they get
        // Warning whatever progress they map to. Only after that does Finished give Success and
        // Underway give Info. Every other progress falls through to Brand.
        order.status == "rejected" || order.status == "cancelled" || order.status == "no_show" -> BadgeTone.Warning
        progress == OrderProgress.Finished -> BadgeTone.Success
        progress == OrderProgress.Underway -> BadgeTone.Info
        else -> BadgeTone.Brand
    }
    NuruCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 22.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the number and time column all the width the badge does not
                // use, which keeps the badge at the right edge.
                Column(Modifier.weight(1f)) {
                    // String.format puts the order number into the localized template. Each
                    // translation therefore needs one %s, as the fallback has.
                    Text(
                        text = String.format(t("kiosk.orders.number", "주문번호 %s"), order.orderNumber),
                        color = NuruTheme.colors.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The relative-time label can be null, and then the line is simply left out.
                    // nowMillis defaults to the clock reading at composition time; passing it in
                    // fixes the reference time.
                    RelativeTime.label(order.createdAt, nowMillis, t)?.let {
                        Text(it, color = NuruTheme.colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                }
                // The badge label and the stopped line in StepTrackRow use the same key and
                // fallback pair, so a status reads the same in both places.
                NuruBadge(
                    text = t(OrderStatusPresentation.labelKey(order.status), OrderStatusPresentation.labelFallback(order.status)),
                    tone = tone,
                )
            }

            // 품목: "이름 × 수량"
            if (order.items.isNotEmpty()) {
                // The isNotEmpty check keeps this padded column, and its 12dp gap, off cards that
                // have no items.
                Column(Modifier.padding(top = 12.dp)) {
                    order.items.forEach { item ->
                        Text(
                            text = "${item.productNameSnapshot} × ${item.quantity}",
                            color = NuruTheme.colors.textBody,
                            fontSize = 15.sp,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
            // SpaceBetween pushes the total label to the left edge and the amount to the right
            // edge of the full-width row.
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(t("kiosk.cart.total", "합계"), color = NuruTheme.colors.textSecondary, fontSize = 15.sp)
                Text(
                    text = PriceFormat.won(order.totalAmount, t),
                    color = NuruTheme.colors.textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium.tabularNums(),
                )
            }

            // The track is built from both the status and the order method, not from the status
            // alone.
            StepTrackRow(OrderStatusPresentation.track(order.status, order.orderMethod), t)

            // The names of stores that did not take the order are joined with ", " into the
            // warning. For example, stores A and B give "…: A, B". If the list is empty, the line
            // is skipped.
            val rejected = OrderStatusPresentation.partiallyRejectedStores(order.storeStates)
            if (rejected.isNotEmpty()) {
                Text(
                    text = String.format(t("kiosk.orders.partiallyRejected", "일부 매장은 주문을 받지 못했습니다: %s"), rejected.joinToString(", ")),
                    color = NuruTheme.colors.statusWarning,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // Prep time only matters while the order is still being prepared.
            order.estimatedPrepMinutes?.takeIf { progress == OrderProgress.Preparing && it > 0 }?.let { minutes ->
                Text(
                    text = t("kiosk.orders.estimatedPrep", "조리 예상 약 %d분").format(minutes),
                    color = NuruTheme.colors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // 수령 장소 — 픽업 주문이거나 수령 대기 상태일 때, 세션에 장소가 있으면.
            if ((order.orderMethod == "pickup" || order.status == "ready_for_pickup") && pickupPointName.isNotBlank()) {
                // This block shows only when the method is pickup or the status is
                // ready_for_pickup, and only if the point name is non-blank. clip comes before
                // background so the fill follows the rounded corners. The second padding comes
                // after background, which keeps the text inside the fill.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(NuruTheme.colors.surfacePage)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text(t("kiosk.orders.pickupPoint", "수령 장소"), color = NuruTheme.colors.textSecondary, fontSize = 13.sp)
                    // The floor is appended after a middle dot only when it is non-blank. For
                    // example, name "Gate 3" with floor "2F" gives "Gate 3 · 2F", and a blank
                    // floor gives just "Gate 3".
                    Text(
                        text = if (pickupPointFloor.isNotBlank()) "$pickupPointName · $pickupPointFloor" else pickupPointName,
                        color = NuruTheme.colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                    if (pickupPointDescription.isNotBlank()) {
                        Text(pickupPointDescription, color = NuruTheme.colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
    }
}

/**
 * 진행 단계 표시: 지난 칸·현재 칸은 채운 점, 남은 칸은 빈 점. 종료 상태(거절/취소/미수령)면
 * 단계 대신 그 상태 문구만.
 */
@Composable
private fun StepTrackRow(track: OrderStatusPresentation.StepTrack, t: UiStrings) {
    // A non-null stoppedStatus replaces the whole track with that status's label in warning
    // colour. The return stops the step row from being drawn under it.
    track.stoppedStatus?.let { stopped ->
        Text(
            text = t(OrderStatusPresentation.labelKey(stopped), OrderStatusPresentation.labelFallback(stopped)),
            color = NuruTheme.colors.statusWarning,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 12.dp),
        )
        return
    }
    Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.Top) {
        // Each step gets an equal-weight column: a left connector, a dot, a right connector, and
        // the label underneath.
        track.steps.forEachIndexed { i, step ->
            val reached = i <= track.current
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This is the left half of the line into step i. It is brand red when i is in
                    // 1..current, card colour on step 0 so the line seems to start at the first
                    // dot, and subtle grey otherwise. With four steps and current = 2, steps 1 and
                    // 2 have red left halves and step 3 has a grey one.
                    Box(Modifier.weight(1f).height(2.dp).background(if (i in 1..track.current) NuruTheme.colors.brandRed else if (i == 0) NuruTheme.colors.surfaceCard else NuruTheme.colors.borderSubtle))
                    // The current step's dot is 14dp and every other dot is 10dp. Dots at or
                    // before current are red.
                    Box(
                        Modifier
                            .size(if (i == track.current) 14.dp else 10.dp)
                            .clip(CircleShape)
                            .background(if (reached) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle),
                    )
                    // This is the right half of the line out of step i. It is red only when step
                    // i+1 is also reached (i < current), so both halves of a segment change
                    // together. On the last step it takes the card colour so the line ends at that
                    // dot.
                    Box(Modifier.weight(1f).height(2.dp).background(if (i < track.current) NuruTheme.colors.brandRed else if (i == track.steps.lastIndex) NuruTheme.colors.surfaceCard else NuruTheme.colors.borderSubtle))
                }
                // The current step's label is bold and uses the primary text colour. The others
                // are normal weight in secondary colour.
                Text(
                    text = t(step.key, step.fallback),
                    color = if (i == track.current) NuruTheme.colors.textPrimary else NuruTheme.colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (i == track.current) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
