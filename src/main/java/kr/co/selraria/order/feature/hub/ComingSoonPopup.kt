/*
 * Shows a modal dialog for upcoming items: a bold notice, a short bulleted list of item names and
 * notes, a line counting any items left out, and a confirm button. Three paths close it: the
 * timer, the confirm button, and the dialog's own dismiss callback, all of which call onDismiss.
 * Item text is localized through lang, and every other label goes through translate, which by
 * default returns the Korean fallback unchanged.
 */
package kr.co.selraria.order.feature.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.NuruDialog

/**
 * Given as Long milliseconds, which is what delay expects.
 */
private const val AUTO_DISMISS_MILLIS = 5_000L
/**
 * Caps how many rows are drawn; the rest are only counted in the summary line.
 */
private const val PREVIEW_COUNT = 3

/** 곧 제공될 항목을 최대 3개까지 미리 보여 주는 "곧 만나보실 수 있습니다" 팝업. 5초 후 자동 닫힘. */
@Composable
fun ComingSoonPopup(
    title: String,
    items: List<ComingSoonItem>,
    lang: String,
    onDismiss: () -> Unit,
    translate: (key: String, fallback: String) -> String = { _, fallback -> fallback },
) {
    // The effect is keyed on title, so a new title cancels the running wait and starts a full new
    // one. Leaving composition cancels the coroutine, so the timer cannot fire after the popup is
    // removed.
    LaunchedEffect(title) {
        delay(AUTO_DISMISS_MILLIS)
        onDismiss()
    }
    NuruDialog(title = title, onDismiss = onDismiss, width = 520.dp) {
        Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 22.dp)) {
            Text(
                translate("kiosk.hub.comingSoonNotice", "곧 만나보실 수 있습니다."),
                color = NuruTheme.colors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // take never fails on short lists: with 2 items both are shown, and with none the
            // whole list block is skipped, including the count line.
            val preview = items.take(PREVIEW_COUNT)
            if (preview.isNotEmpty()) {
                Column(
                    modifier = Modifier.padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    preview.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 5dp circle clipped before the background, so it draws as a round
                            // red bullet.
                            Box(
                                modifier = Modifier
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(NuruTheme.colors.brandRed),
                            )
                            Text(
                                item.name(lang),
                                modifier = Modifier.padding(start = 10.dp),
                                color = NuruTheme.colors.textPrimary,
                                fontSize = 15.sp,
                            )
                            Text(
                                item.note(lang),
                                modifier = Modifier.padding(start = 8.dp),
                                color = NuruTheme.colors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // Counts only the items that were cut off, for example 5 items minus 3 previewed
                // gives 2.
                val more = items.size - preview.size
                if (more > 0) {
                    // format runs on the translated text, so a translation needs a placeholder
                    // that accepts an integer for the count to appear.
                    Text(
                        translate("kiosk.hub.comingSoonMore", "외 %d가지").format(more),
                        modifier = Modifier.padding(top = 10.dp),
                        color = NuruTheme.colors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            // Padding comes before height, so the tappable area is 52dp tall and sits below a 22dp
            // gap. Clip comes before clickable, so the press ripple keeps the rounded corners.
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
                Text(
                    translate("kiosk.common.confirm", "확인"),
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
