/*
 * Renders the checkout result from a single CheckoutState: a spinner view for the three in-flight
 * states, a success view with amounts, receipt rows and an auto-return countdown, and a failure
 * view with hub and retry buttons. A LaunchedEffect keyed on the completed order number runs the
 * countdown. It writes a remembered nullable Int that the success branch reads, then calls onDone
 * when the count ends. Every visible string passes through localize(key, fallback), whose default
 * returns the fallback unchanged. Private helpers draw the circular mark, the two button styles
 * and the payment summary rows.
 */
package kr.co.selraria.order.feature.ordertrack

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.tabularNums
import kr.co.selraria.order.feature.payment.CheckoutState

/**
 * 결과 화면 — 단색 배경, 92dp 원형 결과 마크.
 *
 * 처리 중: 빨간 링 스피너 + 20sp/700 텍스트, 결제 중에는 "화면을 벗어나지 마세요" 안내.
 * 완료: 결제 요약 + 30초 카운트다운 후 onDone으로 자동 복귀.
 * 실패: 에러 문구 + [허브로] / [다시 시도].
 */
@Composable
fun OrderTrackScreen(
    state: CheckoutState,
    onDone: () -> Unit,
    onRetry: () -> Unit,
    onViewOrders: () -> Unit,
    localize: (String, String) -> String = { _, fallback -> fallback },
) {
    // 완료 후 30초 카운트다운 — 만료 시 onDone 호출
    val secondsLeft = remember(state) { mutableStateOf<Int?>(null) }
    // The key is the order number, not the state object. Entering Done starts a fresh loop, and
    // any non-Done state turns the key to null, which cancels a running loop before it reaches
    // onDone. A run started with a non-Done state does nothing.
    LaunchedEffect((state as? CheckoutState.Done)?.orderNumber) {
        if (state is CheckoutState.Done) {
            // Shows 30, 29, … 1, each for one second, so onDone fires about 30 seconds after Done
            // arrives. If the effect is cancelled mid-loop, delay throws cancellation and neither
            // the reset nor onDone runs.
            for (n in 30 downTo 1) {
                secondsLeft.value = n
                delay(1_000)
            }
            // Clears the countdown so its text disappears before onDone is called.
            secondsLeft.value = null
            onDone()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NuruTheme.colors.surfaceCard)
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Picks the layout by state. The branches cover Validating, Paying, Submitting, Done,
        // Error and Idle.
        when (state) {
            is CheckoutState.Validating, CheckoutState.Paying, CheckoutState.Submitting -> {
                // The spinner has no progress value, so it spins indefinitely until the state
                // changes.
                CircularProgressIndicator(color = NuruTheme.colors.brandRedOnSurface)
                // Validating and Paying are matched by equality. The else branch is reached only
                // by Submitting, because the outer branch admits just these three states.
                val message = when (state) {
                    CheckoutState.Validating -> localize("kiosk.order.validating", "주문 내용을 확인하고 있습니다…")
                    CheckoutState.Paying -> localize("kiosk.order.paying", "카드 결제를 진행해주세요")
                    else -> localize("kiosk.order.submitting", "주문을 접수하고 있습니다…")
                }
                Text(
                    text = message,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = NuruTheme.colors.textPrimary,
                    modifier = Modifier.padding(top = 24.dp),
                )
                // Only the Paying state adds the hint line telling the customer to stay on the
                // screen.
                if (state == CheckoutState.Paying) {
                    Text(
                        text = localize("kiosk.order.payingHint", "결제가 끝날 때까지 화면을 벗어나지 마세요"),
                        fontSize = 15.sp,
                        color = NuruTheme.colors.textSecondary,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            is CheckoutState.Done -> {
                ResultMark(glyph = NuruIcons.Check)
                Text(
                    text = localize("kiosk.order.done", "주문이 접수되었습니다"),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.025).em,
                    color = NuruTheme.colors.textPrimary,
                    modifier = Modifier.padding(top = 22.dp, bottom = 10.dp),
                )
                // With a positive paidAmount, the label is the formatted amount, " · ", then the
                // card-method label. With zero or a negative amount, only the card-method label
                // shows.
                val payLabel = (if (state.paidAmount > 0) {
                    "${PriceFormat.won(state.paidAmount, localize)} · ${localize("kiosk.pay.methodCard", "카드 결제")}"
                } else {
                    localize("kiosk.pay.methodCard", "카드 결제")
                })
                Text(
                    text = payLabel,
                    style = MaterialTheme.typography.titleMedium.tabularNums(),
                    fontSize = 16.sp,
                    color = NuruTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                )
                // The localized template is filled with String.format. A translation must keep a
                // single %s; a placeholder without a matching argument makes format throw.
                Text(
                    text = localize("kiosk.order.orderNo", "주문번호 %s").format(state.orderNumber),
                    fontSize = 16.sp,
                    color = NuruTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Text(
                    text = localize("kiosk.order.doneNotice", "진행 상황은 이 태블릿으로 알려드립니다."),
                    fontSize = 16.sp,
                    color = NuruTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // The receipt box appears only when paymentSummary is non-null. Its width cap of
                // 420dp applies inside the 24dp horizontal padding.
                state.paymentSummary?.let { summary ->
                    Column(
                        modifier = Modifier
                            .padding(top = 22.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(NuruTheme.colors.surfacePage)
                            .padding(horizontal = 24.dp, vertical = 18.dp)
                            .widthIn(max = 420.dp),
                    ) {
                        // Taxable amount and VAT rows are always shown, even when the amounts are
                        // zero.
                        SummaryLine(localize("kiosk.receipt.taxable", "과세금액"), PriceFormat.won(summary.taxableAmount, localize))
                        SummaryLine(localize("kiosk.receipt.vat", "부가세"), PriceFormat.won(summary.vatAmount, localize))
                        // The tax-exempt row is shown only for a positive exemptAmount, so fully
                        // taxable orders omit it.
                        if (summary.exemptAmount > 0) SummaryLine(localize("kiosk.receipt.exempt", "면세금액"), PriceFormat.won(summary.exemptAmount, localize))
                        // The total is the single emphasized row, drawn with a larger, extra-bold
                        // value.
                        SummaryLine(localize("kiosk.receipt.total", "결제금액"), PriceFormat.won(summary.totalAmount, localize), emphasized = true)
                        // The card company, masked card number and approval number rows each
                        // appear only when the value is non-null, so a summary can show anywhere
                        // from none to all three.
                        summary.cardCompany?.let { SummaryLine(localize("kiosk.receipt.cardCompany", "결제수단"), it) }
                        summary.cardNumberMasked?.let { SummaryLine(localize("kiosk.receipt.cardNumber", "카드번호"), it) }
                        summary.approvalNo?.let { SummaryLine(localize("kiosk.receipt.approvalNo", "승인번호"), it) }
                    }
                }
                // The countdown text is visible only while the loop has set a value. It is absent
                // before the first tick and after the reset.
                secondsLeft.value?.let { sec ->
                    Text(
                        text = localize("kiosk.order.autoReturnIn", "%d초 후 처음 화면으로 돌아갑니다").format(sec),
                        fontSize = 15.sp,
                        color = NuruTheme.colors.textSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                }
                // Uses the same row layout as the error branch: an outlined secondary action on
                // the left and a filled primary action on the right.
                Row(
                    modifier = Modifier.padding(top = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlineAction(localize("kiosk.orders.title", "주문내역"), onViewOrders)
                    // Pressing confirm calls onDone directly but does not cancel the countdown.
                    // The loop stops only when the key changes or this composable leaves
                    // composition.
                    FilledAction(localize("kiosk.common.confirm", "확인"), onDone)
                }
            }

            is CheckoutState.Error -> {
                ResultMark(glyph = NuruIcons.Info)
                Text(
                    text = localize("kiosk.order.failed", "주문을 마치지 못했습니다"),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.025).em,
                    color = NuruTheme.colors.textPrimary,
                    modifier = Modifier.padding(top = 22.dp, bottom = 10.dp),
                )
                // Shows the state's message as given, without localization, between the fixed
                // headline and the fixed notice.
                Text(
                    text = state.message,
                    fontSize = 16.sp,
                    color = NuruTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = localize("kiosk.order.failedNotice", "같은 문제가 반복되면 프런트로 문의해주세요."),
                    fontSize = 15.sp,
                    color = NuruTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp),
                )
                Row(
                    modifier = Modifier.padding(top = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The hub action reuses onDone, so leaving after a failure takes the same exit
                    // as finishing a completed order.
                    OutlineAction(localize("kiosk.common.toHub", "허브로"), onDone)
                    // Retry hands control back to the caller through onRetry. No countdown runs in
                    // this state, so the screen waits for a tap.
                    FilledAction(localize("kiosk.common.retry", "다시 시도"), onRetry)
                }
            }

            // Idle draws nothing, leaving only the empty padded background.
            CheckoutState.Idle -> Unit
        }
    }
}

/** 92dp 원형 결과 마크 — brandRedSubtle 배경 + 44dp brandRed 아이콘. */
@Composable
private fun ResultMark(glyph: ImageVector) {
    // Clipping comes before the background, so the subtle fill is painted as a circle rather than
    // a square.
    Box(
        modifier = Modifier
            .size(92.dp)
            .clip(CircleShape)
            .background(NuruTheme.colors.brandRedSubtle),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description because the headline text below it carries the
        // meaning.
        Icon(glyph, contentDescription = null, modifier = Modifier.size(44.dp), tint = NuruTheme.colors.brandRed)
    }
}

/** 결과 화면 아웃라인 보조 버튼 (54dp 높이). */
@Composable
private fun OutlineAction(text: String, onClick: () -> Unit) {
    // Clipping comes before clickable, so the press ripple stays inside the rounded corners. The
    // border reuses the same 12dp shape to match the outline.
    Box(
        modifier = Modifier
            .height(54.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = NuruTheme.colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** 결과 화면 채움 주버튼 (54dp 높이). */
@Composable
private fun FilledAction(text: String, onClick: () -> Unit) {
    // Uses the same modifier order as OutlineAction, with a brand fill instead of a border, so
    // both buttons share height, shape and touch bounds.
    Box(
        modifier = Modifier
            .height(54.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(NuruTheme.colors.brandRed)
            .clickable(onClick = onClick)
            .padding(horizontal = 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = NuruTheme.colors.textOnBrand,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws one label/value row of the receipt box, pushed to opposite edges by SpaceBetween.
 * Emphasized raises the value to 17sp extra bold; the label is unchanged.
 */
@Composable
private fun SummaryLine(label: String, value: String, emphasized: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = NuruTheme.colors.textSecondary, fontSize = 15.sp)
        // Only the value's size and weight depend on emphasized. Labels stay 15sp secondary, so
        // the columns line up across rows.
        Text(
            value,
            color = NuruTheme.colors.textPrimary,
            fontSize = if (emphasized) 17.sp else 15.sp,
            fontWeight = if (emphasized) FontWeight.ExtraBold else FontWeight.Normal,
        )
    }
}
