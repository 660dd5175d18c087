/*
 * Collects a delivery contact number on a kiosk and passes it to onSubmit with a GuestPhoneKind.
 * The number is either a personal mobile number typed on an on-screen keypad or a facility number
 * chosen by a checkbox. PhoneEntryScreen owns the typed digits and the checkbox flag, Keypad and
 * KeyButton only report taps back through callbacks, and the Next button reads both states to
 * decide what to submit.
 */
package kr.co.selraria.order.feature.payment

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.NuruBottomAction

/**
 * 배달 연락처 입력 화면.
 *
 * 010- 고정 뒤 8자리를 숫자 패드로 입력받아 4+4로 자동 포맷해 표시한다.
 * 시설 전화번호가 있으면 "외국인 고객" 체크박스를 보여 주고, 체크 시 시설 번호로 제출한다.
 */
@Composable
fun PhoneEntryScreen(facilityPhone: String?, onSubmit: (guestPhone: String, guestPhoneKind: GuestPhoneKind) -> Unit, onBack: () -> Unit, resolve: (String, String) -> String = { _, fb -> fb }) {
    // Holds only the local digits, never the prefix or hyphens. Because it uses remember, it
    // survives recomposition but is lost when the composable leaves the composition.
    var digits by remember { mutableStateOf("") } // 8자리 로컬; 포맷 = 010- + 로컬 4+4
    var isFacility by remember { mutableStateOf(false) }
    // For example, "12345" gives "010-1234-5", "" gives "010-", and "12345678" gives
    // "010-1234-5678".
    val formattedKo = if (digits.length <= 4) "010-$digits" else "010-${digits.take(4)}-${digits.drop(4)}"
    // Typed digits are kept while the flag is on, so unchecking the box shows the earlier number
    // again.
    val display = if (isFacility) (facilityPhone ?: "") else formattedKo
    // With seven digits and the flag off, Next stays disabled.
    val canProceed = isFacility || digits.length == 8

    Column(Modifier.fillMaxSize().background(NuruTheme.colors.surfaceCard).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // 스크롤 가능한 본문 영역
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(resolve("kiosk.phone.title", "연락처를 입력해 주세요"), color = NuruTheme.colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                resolve("kiosk.phone.notice", "배달원이 연락할 때만 사용되며, 배달이 끝나면 삭제됩니다"),
                color = NuruTheme.colors.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 10.dp))
            Text(display, color = NuruTheme.colors.textPrimary, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 28.dp))

            // 체크박스는 시설 전화번호가 있을 때만 렌더
            if (!facilityPhone.isNullOrBlank()) {
                Row(
                    Modifier.padding(top = 20.dp).clip(RoundedCornerShape(12.dp))
                        .clickable { isFacility = !isFacility }.padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(26.dp).clip(RoundedCornerShape(6.dp))
                            .background(if (isFacility) NuruTheme.colors.brandRed else NuruTheme.colors.surfacePage)
                            .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isFacility) Text("✓", color = NuruTheme.colors.textOnBrand, fontSize = 15.sp)
                    }
                    Text(resolve("kiosk.phone.foreignGuest", "외국인 고객이신가요? (호텔 전화번호 자동 입력)"), color = NuruTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.padding(start = 12.dp))
                }
            }

            // ── 숫자 패드(typed phone은 facility 체크 시 비활성) ─────────────────────────────────
            Keypad(
                enabled = !isFacility,
                onDigit = { d -> if (digits.length < 8) digits += d },
                onBackspace = { digits = digits.dropLast(1) },
                onClear = { digits = "" },
                resolve = resolve,
                modifier = Modifier.padding(top = 24.dp),
            )
        }

        // 하단 action row: 뒤로 | 다음 — root column 맨 아래에 pin.
        Row(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            NuruBottomAction(resolve("kiosk.common.back", "← 뒤로"), onBack, active = false, enabled = true, modifier = Modifier.weight(1f))
            NuruBottomAction(resolve("kiosk.common.next", "다음"), {
                // The personal path submits the hyphenated display text, such as "010-1234-5678",
                // not the raw digits. The !! relies on isFacility being settable only from the
                // checkbox row, which appears only when facilityPhone is non-blank.
                if (isFacility) onSubmit(facilityPhone!!, GuestPhoneKind.FACILITY) else onSubmit(display, GuestPhoneKind.PERSONAL)
            }, active = true, enabled = canProceed, modifier = Modifier.weight(1.4f))
        }
    }
}

// ── 3열 숫자 패드: 1-9, 그 다음 행 [전체삭제, 0, ←] ──────────────────────────────────────────────
@Composable private fun Keypad(enabled: Boolean, onDigit: (String) -> Unit, onBackspace: () -> Unit, onClear: () -> Unit, resolve: (String, String) -> String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for (row in listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"))) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each key's lambda captures its own label k, so the digit sent to onDigit is the
                // one printed on that button.
                for (k in row) KeyButton(k, enabled = enabled) { onDigit(k) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            KeyButton(resolve("kiosk.phone.clearAll", "전체삭제"), small = true, enabled = enabled, onClick = onClear)
            KeyButton("0", enabled = enabled) { onDigit("0") }
            KeyButton("←", enabled = enabled, onClick = onBackspace)
        }
    }
}

/**
 * When disabled, clickable ignores taps and only the label colour changes, while the background
 * stays the same. The small option shrinks the label from 24 to 15 sp so a longer label fits the
 * fixed key size.
 */
@Composable private fun KeyButton(label: String, small: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.width(112.dp).height(68.dp).clip(RoundedCornerShape(12.dp)).background(NuruTheme.colors.surfacePage)
            .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (enabled) NuruTheme.colors.textPrimary else NuruTheme.colors.textDisabled, fontSize = if (small) 15.sp else 24.sp, fontWeight = FontWeight.Bold) }
}
