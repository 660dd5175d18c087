/*
 * Shows the device registration screen, driven by the view model's state flow. Every string goes
 * through translate with a key and a Korean fallback. The view model's androidId is shown in
 * monospace, with a spinner while Checking and otherwise a button that calls checkRegistration.
 * NotRegistered and NetworkError each add a red message under the button.
 */
package kr.co.selraria.order.feature.provisioning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * translate receives a key and a fallback text, and its default returns the fallback unchanged, so
 * the Korean defaults show when no translator is passed.
 */
@Composable
internal fun ProvisioningScreen(
    vm: ProvisioningViewModel,
    translate: (String, String) -> String = { _, f -> f },
) {
    // collectAsState recomposes the screen on each emission of vm.state, so the spinner, the
    // button and the messages follow the latest state.
    val state by vm.state.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            translate("kiosk.provision.title", "단말 등록이 필요합니다"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = translate(
                "kiosk.provision.guide",
                "운영시스템 > 태블릿 관리에서 아래 Android ID로 이 단말을 등록해주세요.",
            ),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )

        // For example, an id "a1b2c3d4e5f6" appears as "a1b2-c3d4-e5f6", and a length that is not
        // a multiple of 4 leaves a shorter last group.
        Surface(
            modifier = Modifier.padding(vertical = 32.dp),
            tonalElevation = 2.dp,
        ) {
            // Android ID를 4자리씩 끊어 읽기 쉽게 보여준다.
            Text(
                text = vm.androidId.chunked(4).joinToString("-"),
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 20.dp),
                style = MaterialTheme.typography.displaySmall,
                fontFamily = FontFamily.Monospace,
            )
        }

        // The button is replaced rather than disabled while Checking, so checkRegistration cannot
        // be tapped again until the state changes.
        if (state == ProvisioningState.Checking) {
            CircularProgressIndicator()
        } else {
            Button(onClick = { vm.checkRegistration() }) {
                Text(translate("kiosk.provision.checkBtn", "등록 확인"), style = MaterialTheme.typography.titleMedium)
            }
        }

        // States other than these two show no message, only the button or the spinner.
        if (state == ProvisioningState.NotRegistered) {
            Text(
                text = translate("kiosk.provision.notRegistered", "아직 등록되지 않았습니다. 등록 후 다시 확인해주세요."),
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (state == ProvisioningState.NetworkError) {
            Text(
                text = translate("kiosk.provision.networkError", "서버에 연결할 수 없습니다. 네트워크를 확인해주세요."),
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
