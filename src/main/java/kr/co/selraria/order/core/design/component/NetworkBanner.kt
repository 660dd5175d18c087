package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme

/**
 * Bottom-center banner telling the user that the network connection is
 * unavailable, with a title and a plain-language description.
 *
 * The banner reports its own measured height via [onHeightChanged]
 * (as a `Dp` measured from its content) so screens can keep their content
 * above it.
 *
 * Anchored to `BottomCenter` of a full-size [Box] so it floats over the
 * screen content.
 *
 * @param localize translation callback; defaults to literal fallback.
 * @param onHeightChanged invoked whenever the banner's measured height
 *   changes. Defaults to a no-op so callers that don't care can omit it.
 */
@Composable
fun NetworkBanner(
    localize: (key: String, fallback: String) -> String = { _, fallback -> fallback },
    onHeightChanged: (Dp) -> Unit = {},
) {
    // Read here because the onSizeChanged lambda is not composable and cannot read LocalDensity
    // itself.
    val density = LocalDensity.current
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters: the outer 28.dp bottom padding comes before onSizeChanged, so
        // the reported height covers the rounded surface and its 16.dp vertical padding but not
        // the 28.dp gap below it. clip comes before background so the fill gets the rounded
        // corners.
        Column(
            modifier = Modifier
                .padding(bottom = 28.dp)
                .onSizeChanged { size ->
                    with(density) {
                        // Converts pixels to Dp, e.g. 120 px at density 2.0 gives 60.dp.
                        // onSizeChanged fires on first layout and then only when the size actually
                        // changes.
                        onHeightChanged(size.height.toDp())
                    }
                }
                .clip(RoundedCornerShape(16.dp))
                .background(NuruTheme.colors.statusWarningSurface)
                .padding(horizontal = 28.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The key is looked up first, and the literal is shown when localize returns its
            // fallback.
            Text(
                text = localize("kiosk.network.offlineTitle", "인터넷 연결이 원활하지 않습니다"),
                color = NuruTheme.colors.statusWarning,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = localize(
                    "kiosk.network.offlineBody",
                    "네트워크 환경을 점검해 주세요. 계속되면 프런트로 문의해 주세요.",
                ),
                color = NuruTheme.colors.textBody,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
