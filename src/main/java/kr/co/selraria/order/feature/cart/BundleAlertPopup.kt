/*
 * Shows a guard dialog for a BundleRules.Violation. It picks the body text from the violation, and
 * both the dialog's own dismissal and the single button call the same onDismiss. Every visible
 * string goes through s with a key and a fallback, so the default provider just returns the
 * fallback copy. The code here only reads the violation and reports dismissal; any cart change is
 * up to the caller.
 */
package kr.co.selraria.order.feature.cart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.NuruDialog

/**
 * 묶음 결제 제한 위반을 알리는 **가드 팝업**. 담은 구성은 그대로 두고 확인만 받는다.
 *
 * - 본문은 [violation] 별 i18n 키([BundleRules.Violation.B_WITH_C] ·
 *   [BundleRules.Violation.MULTIPLE_B])로 나뉜다.
 * - [s] = 문자열 프로바이더(키, 폴백) — 기본값은 폴백 카피를 그대로 쓴다.
 */
@Composable
fun BundleAlertPopup(
    violation: BundleRules.Violation,
    onDismiss: () -> Unit,
    s: (String, String) -> String = { _, fallback -> fallback },
) {
    // Because onDismiss goes to NuruDialog as well as to the button, the caller handles one
    // callback for either way of closing.
    NuruDialog(
        title = s("kiosk.cart.bundleBlockedTitle", "함께 담을 수 없어요"),
        onDismiss = onDismiss,
        width = 520.dp,
    ) {
        // Start alignment keeps the multi-line body text left-aligned, while the button below
        // still fills the full width.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 본문 — 위반 조합별 안내(무엇이 막혔고 어떻게 풀리는지).
            Text(
                text = when (violation) {
                    // This when is used as an expression and has no else branch, so adding a
                    // Violation value will not compile until it gets its own body string here.
                    BundleRules.Violation.B_WITH_C -> s(
                        "kiosk.cart.bundleBlockedBWithC",
                        "이 매장은 지금 담긴 매장과 함께 배달할 수 없어요. " +
                            "담긴 주문을 먼저 결제하신 뒤 따로 주문해 주세요.",
                    )
                    // judge returns MULTIPLE_B only when no "C" role is present and two or more
                    // "B" roles are. Roles B, B, A give this case, but B, B, C give B_WITH_C
                    // instead.
                    BundleRules.Violation.MULTIPLE_B -> s(
                        "kiosk.cart.bundleBlockedMultipleB",
                        "이 매장은 다른 매장과 묶어 배달할 수 없어요. " +
                            "담긴 주문을 먼저 결제하신 뒤 따로 주문해 주세요.",
                    )
                },
                fontSize = 16.sp,
                color = NuruTheme.colors.textPrimary,
            )

            // 단일 확인 버튼 — 담은 구성 유지(닫기만, 삭제·변경 없음).
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp)
                    .height(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NuruTheme.colors.surfacePage)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                // The label's key is under kiosk.common rather than kiosk.cart. With the default
                // s, the fallback 확인 is shown.
                Text(
                    text = s("kiosk.common.confirm", "확인"),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = NuruTheme.colors.textPrimary,
                )
            }
        }
    }
}
