/*
 * Shows a full-screen, centered column with the given title, a spinner, a loading message and a
 * tappable back label that calls onBack.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kr.co.selraria.order.core.design.NuruTheme

/** 표시 스코프가 아직 정해지지 않았을 때 보여 주는 로딩 화면. 제목, 진행 표시, 돌아가기 링크로 구성된다. */
@Composable
fun ScopePendingScreen(
    title: String,
    onBack: () -> Unit,
    t: (String, String) -> String,
) {
    // Background comes before padding in the modifier chain, so the card color also fills the 40dp
    // padding area; Center arrangement and CenterHorizontally alignment place the whole group in
    // the middle of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NuruTheme.colors.surfaceCard)
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 26.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(color = NuruTheme.colors.brandRedOnSurface)
        Spacer(Modifier.height(16.dp))
        // t receives a message key and the Korean text to use as its default, here for the loading
        // message.
        Text(
            t("kiosk.common.loading", "불러오는 중…"),
            fontSize = 20.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(40.dp))
        // Clickable is applied before padding, so the 16dp padding lies inside the tap area and
        // enlarges the touch target.
        Text(
            t("kiosk.common.back", "돌아가기"),
            fontSize = 18.sp,
            modifier = Modifier.clickable { onBack() }.padding(16.dp),
        )
    }
}
