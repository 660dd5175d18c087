package kr.co.selraria.order.feature.provisioning

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 설정 단계 카드의 버튼 문구. */
@Composable
internal fun ButtonLabel(t: (String, String) -> String) {
    // The fallback is shown when t has no wording for the key.
    Text(t("kiosk.setup.open", "설정 열기"))
}
