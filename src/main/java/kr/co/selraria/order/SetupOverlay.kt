package kr.co.selraria.order

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import kr.co.selraria.order.core.design.SelrariaTheme
import kr.co.selraria.order.feature.agent.AccessibilityAgent
import kr.co.selraria.order.feature.provisioning.HomeLauncher
import kr.co.selraria.order.feature.provisioning.SetupPermission
import kr.co.selraria.order.feature.provisioning.SetupPermissions

/** 지금 빠져 있는 설치 후 설정 — 접근성 서비스, 기본 홈 앱, 다른 앱 위에 표시 순. */
internal fun missingSetupPermissions(context: Context): List<SetupPermission> =
    SetupPermissions.missing(
        accessibilityEnabled = AccessibilityAgent.isEnabled(context),
        isDefaultHome = HomeLauncher.isDefault(context),
        canDrawOverlay = Settings.canDrawOverlays(context),
    )

/**
 * 설정을 건너뛴 단말의 상단 안내 띠. MainActivity 가 MainScreen 밖의 별도 ComposeView 로 얹으므로
 * 테마를 스스로 입힌다. 화면에 돌아올 때마다 다시 확인하고, 빠진 설정이 없으면 아무것도 그리지 않는다.
 */
@Composable
fun SetupOverlay() {
    val context = LocalContext.current
    // 같은 액티비티의 뷰모델 — 번역과 현재 언어만 빌린다.
    val vm: RoomOrderViewModel = hiltViewModel()
    val lang by vm.lang.collectAsState()
    // This is rebuilt on each composition. A key returned unchanged counts as untranslated, the
    // same rule MainScreen uses.
    val t: (String, String) -> String = { k, f -> vm.strings.t(k, lang).takeIf { it != k } ?: f }
    // This is checked once at first composition; later changes are picked up only on resume.
    var missing by remember { mutableStateOf(missingSetupPermissions(context)) }
    // 설정 화면에서 돌아오면 resume 이 온다 — 그때 다시 확인한다.
    LifecycleResumeEffect(context) {
        // There is nothing to undo on pause, so the cleanup block is empty.
        missing = missingSetupPermissions(context)
        onPauseOrDispose { }
    }
    // With nothing missing, nothing is drawn and the theme is not applied.
    if (missing.isEmpty()) return
    SelrariaTheme(darkTheme = false, lang = lang) {
        // Box, not Surface: a Surface takes every touch on it, and the strip lies over other screens' controls.
        Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)) {
            // Names appear in the order SetupPermissions.missing returns them, joined with " · ".
            val names = missing.joinToString(" · ") { setupTitle(it, t) }
            Text(
                text = t("kiosk.setup.pending", "설정이 끝나지 않았습니다 — %s").format(names),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.statusBarsPadding().padding(horizontal = 24.dp, vertical = 8.dp),
            )
        }
    }
}

/** SetupGateScreen 의 항목 제목과 같은 키·문구. */
private fun setupTitle(permission: SetupPermission, t: (String, String) -> String): String =
    when (permission) {
        // These keys and default texts must stay equal to SetupGateScreen's item titles.
        SetupPermission.Accessibility -> t("kiosk.setup.a11y", "접근성 서비스")
        SetupPermission.HomeLauncher -> t("kiosk.setup.home", "기본 홈 앱")
        SetupPermission.Overlay -> t("kiosk.setup.overlay", "다른 앱 위에 표시")
    }
