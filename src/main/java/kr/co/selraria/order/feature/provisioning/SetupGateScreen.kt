/*
 * Builds a full-screen Compose setup page from a list of missing SetupPermission values, drawing
 * one card per entry and leaving every action to the caller's callbacks. Each card's title, reason
 * and settings path come from titleOf, reasonOf and pathOf, which map the permission to a text key
 * and a Korean fallback. All text goes through t(key, fallback). The default t ignores the key and
 * returns the fallback, so the screen works without a translation table.
 */
package kr.co.selraria.order.feature.provisioning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-screen setup gate. Each missing permission is a step with a plain Korean
 * explanation and a "where to find it" settings path, plus a button that hands the
 * permission to [onOpen]. A warning explains what stops working if the operator
 * chooses [onSkip].
 */
@Composable
fun SetupGateScreen(
    missing: List<SetupPermission>,
    onOpen: (SetupPermission) -> Unit,
    onSkip: () -> Unit,
    t: (String, String) -> String = { _, fallback -> fallback },
) {
    // The column is centred both ways with 48dp of padding, so a short list of cards sits in the
    // middle of the screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = t("kiosk.setup.title", "설치 후 설정이 필요합니다"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = t("kiosk.setup.guide", "아래 항목을 켜 주세요. 설정에서 돌아오면 자동으로 다시 확인합니다."),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
        )
        // Cards follow the order of the list. An empty list shows no cards, only the heading,
        // guide, warning and skip button.
        missing.forEach { permission ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                tonalElevation = 2.dp,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(titleOf(permission, t), style = MaterialTheme.typography.titleLarge)
                    Text(
                        reasonOf(permission, t),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    Text(
                        pathOf(permission, t),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Each button captures its own card's permission, so the caller learns which
                    // setting to open from the argument alone.
                    Button(
                        onClick = { onOpen(permission) },
                        modifier = Modifier.padding(top = 14.dp),
                    ) { ButtonLabel(t) }
                }
            }
        }
        // The warning is shown whatever the list holds, including when it is empty, because its
        // text does not depend on which permissions are missing.
        Text(
            t(
                "kiosk.setup.skipWarn",
                "건너뛰면 새 버전 자동 설치와 화면 자동 복구가 동작하지 않고, 홈 버튼을 누르면 앱 밖으로 나갑니다. 설정에서 나중에 켤 수 있습니다.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 8.dp),
        )
        // onSkip is passed straight to the button and gets no argument.
        TextButton(onClick = onSkip) { Text(t("kiosk.setup.skip", "나중에 하기")) }
    }
}

/**
 * This when is an expression with no else branch, so the three cases must cover every
 * SetupPermission. A new value fails to compile until it has a branch here, in reasonOf and in
 * pathOf.
 */
private fun titleOf(permission: SetupPermission, t: (String, String) -> String): String =
    when (permission) {
        SetupPermission.Accessibility -> t("kiosk.setup.a11y", "접근성 서비스")
        SetupPermission.HomeLauncher -> t("kiosk.setup.home", "기본 홈 앱")
        SetupPermission.Overlay -> t("kiosk.setup.overlay", "다른 앱 위에 표시")
    }

/**
 * The reason keys add a Why suffix to the title key, for example kiosk.setup.a11y becomes
 * kiosk.setup.a11yWhy.
 */
private fun reasonOf(permission: SetupPermission, t: (String, String) -> String): String =
    when (permission) {
        SetupPermission.Accessibility -> t("kiosk.setup.a11yWhy", "새 버전이 나오면 이 단말이 스스로 설치합니다. 꺼져 있으면 사람이 직접 설치해야 합니다.")
        SetupPermission.HomeLauncher -> t("kiosk.setup.homeWhy", "홈 버튼을 눌러도 이 앱이 유지됩니다. 지정하지 않으면 손님에게 앱 선택 창이나 안드로이드 바탕화면이 보입니다.")
        SetupPermission.Overlay -> t("kiosk.setup.overlayWhy", "앱이 꺼지거나 다른 화면에 가려졌을 때 스스로 돌아옵니다.")
    }

/**
 * The path keys add a Path suffix, and each fallback path ends at the app's own entry in Settings.
 */
private fun pathOf(permission: SetupPermission, t: (String, String) -> String): String =
    when (permission) {
        SetupPermission.Accessibility -> t("kiosk.setup.a11yPath", "설정 > 접근성 > 설치된 앱 > 샘플오더")
        SetupPermission.HomeLauncher -> t("kiosk.setup.homePath", "설정 > 앱 > 기본 앱 > 홈 앱 > 샘플오더")
        SetupPermission.Overlay -> t("kiosk.setup.overlayPath", "설정 > 앱 > 특수 접근 > 다른 앱 위에 표시 > 샘플오더")
    }
