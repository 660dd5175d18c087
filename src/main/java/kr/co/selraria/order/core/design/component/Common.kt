/*
 * Shared Compose pieces for order screens: cards, tone-coloured badges, filled and outlined
 * buttons, headers, empty messages and a bottom action bar. Each one gets its colours from
 * NuruTheme.colors, its spacing, corner and size values from Space, Radius and Sizes, and most
 * text styles from MaterialTheme.typography. None keeps state of its own. Callers pass in the
 * text, boolean flags and click callbacks, and the flags only choose colours, borders, border
 * widths and whether a tap is taken.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.Radius
import kr.co.selraria.order.core.design.Sizes
import kr.co.selraria.order.core.design.Space

/** 재사용 공용 컴포넌트. */

@Composable
fun NuruCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(Radius.card)
    val container = if (selected) NuruTheme.colors.brandRedSubtle else NuruTheme.colors.surfaceCard
    val border = if (selected) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle
    // Only the container colour is overridden here. The other card colours keep the
    // CardDefaults.cardColors defaults.
    val elevation = CardDefaults.cardColors(containerColor = container)
    // Selection changes the border's width and colour together: a selected card gets 2.dp in
    // brandRed, an unselected one 1.dp in borderSubtle.
    Card(modifier = modifier, shape = shape, colors = elevation, border = BorderStroke(if (selected) 2.dp else 1.dp, border)) {
        content()
    }
}

/**
 * Both when expressions have no else branch, so a new BadgeTone value will not compile until each
 * gets a case. Neutral takes its fill from MaterialTheme rather than NuruTheme.
 */
@Composable
fun NuruBadge(
    text: String,
    modifier: Modifier = Modifier,
    tone: BadgeTone = BadgeTone.Neutral,
) {
    val container = when (tone) {
        BadgeTone.Neutral -> MaterialTheme.colorScheme.surface
        BadgeTone.Brand -> NuruTheme.colors.brandRed
        BadgeTone.Success -> NuruTheme.colors.statusSuccessSubtle
        BadgeTone.Warning -> NuruTheme.colors.statusWarningSubtle
        BadgeTone.Info -> NuruTheme.colors.statusInfoSubtle
    }
    val content = when (tone) {
        BadgeTone.Neutral -> NuruTheme.colors.textSecondary
        BadgeTone.Brand -> NuruTheme.colors.textOnBrand
        BadgeTone.Success -> NuruTheme.colors.statusSuccess
        BadgeTone.Warning -> NuruTheme.colors.statusWarning
        BadgeTone.Info -> NuruTheme.colors.statusInfo
    }
    // The pill radius rounds the badge ends. The padding is on the Text, so the badge's size
    // follows the label's length.
    Surface(modifier = modifier, shape = RoundedCornerShape(Radius.pill), color = container) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = Space.md, vertical = Space.xs),
            color = content,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * defaultMinSize keeps the button at least Sizes.touchTarget tall but lets the caller's modifier
 * make it taller. Only the enabled colours are set, so a disabled button uses Button's default
 * disabled colours.
 */
@Composable
fun PrimaryCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Sizes.touchTarget),
        enabled = enabled,
        shape = RoundedCornerShape(Radius.chip),
        colors = ButtonDefaults.buttonColors(
            containerColor = NuruTheme.colors.brandRed,
            contentColor = NuruTheme.colors.textOnBrand,
        ),
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * The border is always 1.dp borderSubtle, whether or not the button is enabled. The label uses
 * bodyLarge, unlike PrimaryCta's titleMedium.
 */
@Composable
fun SecondaryCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Sizes.touchTarget),
        enabled = enabled,
        shape = RoundedCornerShape(Radius.chip),
        border = BorderStroke(1.dp, NuruTheme.colors.borderSubtle),
    ) {
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // The vertical padding is chained after the caller's modifier, so it sits inside any size or
    // padding the caller sets.
    Text(
        text,
        modifier = modifier.padding(vertical = Space.sm),
        color = NuruTheme.colors.textSecondary,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // Fills the full width and pads Space.xxl on every side, then centres the message.
    // TextAlign.Center also centres each wrapped line.
    Box(modifier = modifier.fillMaxWidth().padding(Space.xxl), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text,
                textAlign = TextAlign.Center,
                color = NuruTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** 하단 CTA 바 — 활성 시 빨간 채움. */
@Composable
fun NuruBottomAction(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // The disabled check comes first and wins over active: enabled=false with active=true gives
    // surfacePage with textDisabled, not the red fill.
    val container = when {
        !enabled -> NuruTheme.colors.surfacePage
        active -> NuruTheme.colors.brandRed
        else -> NuruTheme.colors.borderSubtle
    }
    // Each text colour pairs with the fill above it: textDisabled on surfacePage, textOnBrand on
    // brandRed, textPrimary on borderSubtle.
    val content = when {
        !enabled -> NuruTheme.colors.textDisabled
        active -> NuruTheme.colors.textOnBrand
        else -> NuruTheme.colors.textPrimary
    }
    // Only `enabled` makes the bar clickable; `active` picks the red fill, so with enabled true and
    // active false it shows grey and still takes taps.
    Box(
        modifier = modifier
            .height(76.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(container)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // clip comes before background and clickable, so both the fill and the press ripple stay
        // inside the 14.dp corners. The label uses a fixed 21.sp bold size instead of a theme text
        // style.
        Text(text, color = content, fontSize = 21.sp, fontWeight = FontWeight.Bold)
    }
}
