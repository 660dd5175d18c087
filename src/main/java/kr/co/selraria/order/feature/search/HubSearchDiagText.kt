/*
 * Renders the diag string fixed at construction, while clicks write to the separate diagText
 * state, so showing a changed message needs a new instance.
 */
package kr.co.selraria.order.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 진단 텍스트 표시. 누르면 진단 텍스트를 지운다.
internal class HubSearchDiagText(
    private val diag: String,
    private val diagText: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // clickable comes after clip and background, so the touch area and ripple follow the
        // rounded box. Because padding comes after clickable, the padded margin is tappable too.
        Text(
            text = diag,
            color = Color.White,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            modifier = Modifier.widthIn(max = 560.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xE6003366))
                .clickable { diagText.value = null }
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
