/*
 * Shows a centered screen telling the operator this device still needs a room, with an optional
 * room name, the device ID split into dash-separated groups, and a recheck button. The screen
 * keeps no state of its own: the caller supplies isChecking and onRecheck, and every label goes
 * through localize, which by default returns the Korean fallback text.
 */
package kr.co.selraria.order.feature.provisioning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.PrimaryCta

// 단말 UI에 읽기 쉬운 Android ID를 크게 띄우고, 배정 여부를 다시 확인하는 버튼을 둔다.
@Composable
fun RoomAssignmentScreen(
    androidId: String,
    roomName: String?,
    isChecking: Boolean,
    onRecheck: () -> Unit,
    localize: (key: String, fallback: String) -> String = { _, fb -> fb },
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = localize("kiosk.provision.roomTitle", "객실 배정이 필요합니다"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = localize(
                "kiosk.provision.roomGuide",
                "단말 등록은 끝났습니다. 운영시스템 > 태블릿 관리에서 아래 Android ID의 단말에 객실을 지정해주세요.",
            ),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null, empty or whitespace-only room name skips this line, and the check smart-casts
        // roomName to String for the Text below.
        if (!roomName.isNullOrBlank()) {
            Text(
                text = roomName,
                modifier = Modifier.padding(top = 8.dp),
                color = NuruTheme.colors.textSecondary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Android ID 카드 — 4자리씩 끊어 가독성을 높인다.
        Surface(
            modifier = Modifier.padding(vertical = 32.dp),
            tonalElevation = 2.dp,
        ) {
            // chunked(4) makes groups of up to four characters, with the last one possibly
            // shorter, so "a1b2c3d4e5" becomes "a1b2-c3d4-e5"; an empty ID gives an empty card.
            val formatted = androidId.chunked(4).joinToString("-")
            Text(
                text = formatted,
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 20.dp),
                style = MaterialTheme.typography.displaySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        val buttonText =
            if (isChecking) localize("kiosk.provision.checking", "확인 중…") else localize("kiosk.provision.roomCheckBtn", "배정 확인")
        // The button stays disabled while isChecking is true, so repeated taps cannot start
        // another check until the caller clears the flag.
        PrimaryCta(
            text = buttonText,
            onClick = onRecheck,
            enabled = !isChecking,
        )
    }
}
