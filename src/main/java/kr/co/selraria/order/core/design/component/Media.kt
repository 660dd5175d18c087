/*
 * Shows a remote image for a labelled item, or a gradient tile with the label's first two
 * characters when the URL is null or blank or the load reports an error. MediaImage chooses the
 * branch, FallbackTile draws the tile, and fallbackColorFor gives the tile a color derived from
 * the label's hash, so the same label gets the same color on every draw.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import kotlin.math.abs
import kr.co.selraria.order.core.design.Space

@Composable
fun MediaImage(
    url: String?,
    label: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    showLabel: Boolean = true,
    colorFilter: ColorFilter? = null,
) {
    // Set once loading fails so the fallback tile is shown instead.
    var failed by remember(url) { mutableStateOf(false) }
    // Because failed is remembered per url, passing a new url resets it to false and the image is
    // loaded again.
    if (url.isNullOrBlank() || failed) {
        FallbackTile(label = label, modifier = modifier, showLabel = showLabel)
    } else {
        // Only the Error state sets failed; the next recomposition then draws FallbackTile with
        // the same modifier and label.
        AsyncImage(
            model = url,
            contentDescription = label,
            contentScale = contentScale,
            colorFilter = colorFilter,
            modifier = modifier,
            onState = { state -> if (state is AsyncImagePainter.State.Error) failed = true },
        )
    }
}

@Composable
fun FallbackTile(label: String, modifier: Modifier = Modifier, showLabel: Boolean = true) {
    val color = fallbackColorFor(label)
    // The gradient runs from the palette color to that color at 72% alpha, so the tile stays in
    // one hue.
    Box(
        modifier = modifier.background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.72f)))),
        contentAlignment = Alignment.Center,
    ) {
        if (showLabel) {
            // take(2) keeps at most two characters, so a one-character label shows whole and an
            // empty one shows no text.
            Text(
                text = label.take(2),
                modifier = Modifier.padding(Space.sm),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Picks a stable palette color from the label's hash.
fun fallbackColorFor(label: String): Color {
    val palette = listOf(
        Color(0xFF6B7280), Color(0xFF4B5563), Color(0xFF57534E),
        Color(0xFF525252), Color(0xFF64748B), Color(0xFF5B6472),
    )
    // An empty label returns the first color without hashing.
    if (label.isEmpty()) return palette[0]
    // For example, a hash of -8 gives abs 8, and 8 % 6 = 2 picks the third color.
    return palette[abs(label.hashCode()) % palette.size]
}
