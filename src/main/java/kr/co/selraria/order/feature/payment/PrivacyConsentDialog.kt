/*
 * Shows a consent dialog for collecting the customer's phone number, built on NuruDialog: four
 * label/value rows, an underlined policy link, a refusal notice and a Cancel/Agree button row.
 * Every visible string goes through the text lookup with a key and a default. The default lambda
 * returns that default unchanged, so callers can swap copy without touching the layout. The same
 * onCancel is passed both as the dialog's onDismiss and to the cancel button, so either way of
 * refusing reaches one callback. The two private helpers hold no state and only lay out the
 * strings and callbacks they are given.
 */
package kr.co.selraria.order.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.NuruDialog

/**
 * 개인정보 수집 및 이용 동의 모달.
 * [text]는 textId로 카피를 조회하며, 기본값은 fallback을 그대로 돌려준다.
 */
@Composable
internal fun PrivacyConsentDialog(
    onViewPolicy: () -> Unit,
    onAgree: () -> Unit,
    onCancel: () -> Unit,
    text: (textId: String, fallback: String) -> String = { _, fb -> fb },
) {
    // The width is fixed at 520dp whatever the copy length, so longer translations wrap rather
    // than widen the dialog.
    NuruDialog(
        title = text("kiosk.consent.title", "개인정보 수집·이용 동의"),
        onDismiss = onCancel,
        width = 520.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Label and value are looked up under separate keys, so with the default lookup each
            // one falls back to its own default string.
            ConsentLine(
                label = text("kiosk.consent.itemLabel", "수집 항목"),
                value = text("kiosk.consent.itemValue", "휴대폰 번호"),
            )
            ConsentLine(
                label = text("kiosk.consent.purposeLabel", "이용 목적"),
                value = text("kiosk.consent.purposeValue", "주문 배송 및 배달원 연락"),
            )
            ConsentLine(
                label = text("kiosk.consent.shareLabel", "제공 대상"),
                value = text("kiosk.consent.shareValue", "판매자 · 배달업체"),
            )
            ConsentLine(
                label = text("kiosk.consent.retainLabel", "보유 기간"),
                value = text("kiosk.consent.retainValue", "배달 완료 또는 주문 취소 시 즉시 파기"),
            )
            // Only this text is clickable. It calls onViewPolicy, and nothing here hides the
            // dialog, so the caller decides whether it stays open.
            Text(
                text = text("kiosk.consent.detail", "자세히보기"),
                modifier = Modifier
                    .padding(top = 18.dp)
                    .clickable(onClick = onViewPolicy),
                color = NuruTheme.colors.brandRedOnSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = TextDecoration.Underline,
            )
            Text(
                text = text(
                    "kiosk.consent.refusalNotice",
                    "동의하지 않으셔도 되지만, 그 경우 주문을 진행할 수 없습니다.",
                ),
                modifier = Modifier.padding(top = 14.dp),
                color = NuruTheme.colors.textSecondary,
                fontSize = 14.sp,
            )
            // Both buttons use weight(1f) with 12dp spacing, so each gets (W - 12) / 2 of a row W
            // dp wide; for example, 472dp gives 230dp each.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConsentButton(
                    label = text("kiosk.common.cancel", "취소"),
                    onClick = onCancel,
                    highlighted = false,
                    modifier = Modifier.weight(1f),
                )
                // highlighted = true gives Agree the brand colours and leaves Cancel on the page
                // surface colour.
                ConsentButton(
                    label = text("kiosk.consent.agree", "동의하기"),
                    onClick = onAgree,
                    highlighted = true,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Lays out one label and value pair as two texts side by side.
 */
@Composable
private fun ConsentLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(96.dp),
            color = NuruTheme.colors.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = value,
            color = NuruTheme.colors.textPrimary,
            fontSize = 15.sp,
        )
    }
}

/**
 * A filled, rounded 56dp-high button whose background and text colours are chosen together by
 * highlighted.
 */
@Composable
private fun ConsentButton(
    label: String,
    onClick: () -> Unit,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlighted) NuruTheme.colors.brandRed else NuruTheme.colors.surfacePage)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (highlighted) NuruTheme.colors.textOnBrand else NuruTheme.colors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
