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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.NuruDialog

// Shown when the caller supplies no languages.
val FALLBACK_LANGUAGES = listOf(
    LanguageOption("ko", "한국어"),
    LanguageOption("en", "English"),
    LanguageOption("ja", "日本語"),
    LanguageOption("zh-CN", "中文(简体)"),
    LanguageOption("zh-TW", "中文(繁體)"),
)

/**
 * Language picker built from the shared [NuruDialog] shell: a list of
 * languages with the current one highlighted and marked by a check.
 *
 * Single selection: a pick calls [onSelect] with the language code and then
 * [onDismiss]. Selected-ness derives from [current]; rows are fed by a stable
 * callback so a re-emit does not re-render every row.
 */
@Composable
fun LanguageDialog(
    current: String,
    languages: List<LanguageOption>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    translate: (String, String) -> String = { _, fb -> fb },
) {
    // An empty list falls back to the five built-in languages, so the dialog never shows without
    // rows.
    val options = languages.ifEmpty { FALLBACK_LANGUAGES }
    // Captured by the long-lived pick lambda. Without this, the lambda would keep calling the
    // first onSelect passed in.
    val onSelectState by rememberUpdatedState(onSelect)
    val onDismissState by rememberUpdatedState(onDismiss)
    // One-shot per dialog instance: a fast double-tap must not select twice.
    // A fresh `remember` per instance resets it.
    val once = remember { PickOnce() }
    // Keyless remember keeps one lambda for the dialog's lifetime, so the remember in each row
    // stays valid across recompositions. It reads callbacks through the updated states, so it
    // never calls stale ones.
    val pick: (String) -> Unit = remember {
        { code ->
            if (once.tryPick()) {
                // Select runs before dismiss, so the caller records the code before the dialog
                // goes away.
                onSelectState(code)
                onDismissState()
            }
        }
    }

    // Closing calls onDismiss directly, outside the one-shot guard.
    NuruDialog(title = translate("kiosk.lang.title", "언어 선택"), onDismiss = onDismiss) {
        Column(Modifier.padding(vertical = 8.dp)) {
            // Exact string match. If current is "zh", neither "zh-CN" nor "zh-TW" matches, and no
            // row is highlighted.
            options.forEach { lang ->
                LanguageRow(lang = lang, selected = lang.code == current, onPick = pick)
            }
        }
    }
}

/**
 * One language row: an optional flag, the native name, and — when selected —
 * a check badge at the right edge. The selected row carries the brand-red
 * subtle tint and bold red name.
 */
@Composable
private fun LanguageRow(lang: LanguageOption, selected: Boolean, onPick: (String) -> Unit) {
    val code = lang.code
    // Keyed on code and onPick. With the stable onPick, each row keeps the same click lambda
    // between recompositions.
    val pick = remember(code, onPick) { { onPick(code) } }
    val rowBg = if (selected) NuruTheme.colors.brandRedSubtle else NuruTheme.colors.surfaceCard
    Row(
        Modifier.fillMaxWidth().height(56.dp).background(rowBg)
            .clickable(onClick = pick)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null or blank flag emits nothing, so no 12dp gap appears before the name.
            if (!lang.flagEmoji.isNullOrBlank()) {
                Text(lang.flagEmoji, fontSize = 20.sp)
            }
            Text(
                lang.nativeName,
                color = if (selected) NuruTheme.colors.brandRed else NuruTheme.colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
        if (selected) {
            // Round brand-red badge with a check marking the selection.
            Box(
                Modifier.size(24.dp).clip(RoundedCornerShape(50))
                    .background(NuruTheme.colors.brandRed),
                contentAlignment = Alignment.Center,
            ) {
                Icon(NuruIcons.Check, null, Modifier.size(15.dp),
                    tint = NuruTheme.colors.textOnBrand)
            }
        }
    }
}
