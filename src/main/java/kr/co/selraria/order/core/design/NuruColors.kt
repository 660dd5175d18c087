package kr.co.selraria.order.core.design

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 디자인 시스템 색 토큰 셋 — 라이트와 다크 셋이 같은 의미 슬롯을 공유한다.
 */
@Immutable
data class NuruColors(
    // Brand red
    val brandRed: Color,
    val brandRedPressed: Color,
    val brandRedSubtle: Color,
    val brandRedOnSurface: Color,
    // Surface (page / card)
    val surfacePage: Color,
    val surfaceCard: Color,
    val borderSubtle: Color,
    // Neutral text
    val textPrimary: Color,
    val textBody: Color,
    val textSecondary: Color,
    val textDisabled: Color,
    val textOnBrand: Color,
    val inkBar: Color,
    // Scrim 계열
    val tileBadgeScrim: Color,
    val tileBadgeScrimStrong: Color,
    val soldOutScrim: Color,
    // 상태색 (success / warning / info)
    val statusSuccess: Color,
    val statusSuccessSubtle: Color,
    val statusWarning: Color,
    val statusWarningSubtle: Color,
    val statusWarningSurface: Color,
    val statusInfo: Color,
    val statusInfoSubtle: Color,
    // 다크 모드 여부
    val isDark: Boolean,
)

/** 라이트 프로파일. */
val LightNuruColors =
    NuruColors(
        Color(0xFFC8002B),
        Color(0xFFA30022),
        Color(0x14C8002B),
        Color(0xFFC8002B),
        Color(0xFFFAFAFA),
        Color(0xFFFFFFFF),
        Color(0xFFEEEEEE),
        Color(0xFF111111),
        Color(0xFF333333),
        Color(0xFF777777),
        Color(0xFFBBBBBB),
        Color(0xFFFFFFFF),
        Color(0xFF111111),
        Color(0xC7111111),
        Color(0xDB111111),
        Color(0x99FFFFFF),
        Color(0xFF1E9E5A),
        Color(0x141E9E5A),
        Color(0xFFF4A300),
        Color(0x14F4A300),
        Color(0xFFFFF4D6),
        Color(0xFF2A6FF5),
        Color(0x142A6FF5),
        false,
    )

/** 다크 프로파일. */
val DarkNuruColors =
    NuruColors(
        Color(0xFFC8002B),
        Color(0xFFA30022),
        Color(0x38C8002B),
        Color(0xFFEE4257),
        Color(0xFF212126),
        Color(0xFF17171A),
        Color(0xFF45454F),
        Color(0xFFF2F2F6),
        Color(0xFFE8E8EE),
        Color(0xFFA4A4B0),
        Color(0xFF71717C),
        Color(0xFFFFFFFF),
        Color(0xFF34343D),
        Color(0xDB111111),
        Color(0xEB111111),
        Color(0x99000000),
        Color(0xFF35C77B),
        Color(0x2435C77B),
        Color(0xFFFFB733),
        Color(0x24FFB733),
        Color(0xFF3D2E10),
        Color(0xFF5B90FF),
        Color(0x245B90FF),
        true,
    )

/** 현재 팔레트. 공급되지 않으면 라이트 프로파일을 쓴다. */
val LocalNuruColors: ProvidableCompositionLocal<NuruColors> = staticCompositionLocalOf { LightNuruColors }

/**
 * Nuru 토큰으로 Material3 ColorScheme을 만든다.
 *
 * 기본 스킴(라이트/다크)에서 시작해 지정한 role만 토큰 값으로 덮어쓴다.
 */
fun NuruColors.toMaterialScheme(): ColorScheme {
    // Pick the base by isDark so roles not overridden below (tertiary, errorContainer,
    // inversePrimary, scrim and others) keep Material's defaults for the same light or dark mode.
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    // Every surface-container tier and surfaceBright map to surfaceCard, so tonal elevation steps
    // look alike. surfaceVariant and surfaceDim share surfacePage. error reuses brandRed, so error
    // and primary render the same color. secondaryContainer and tertiaryContainer both reuse the
    // brand subtle tint.
    return base.copy(
        primary = brandRed,
        onPrimary = textOnBrand,
        primaryContainer = brandRedSubtle,
        onPrimaryContainer = brandRed,
        secondary = textSecondary,
        onSecondary = textOnBrand,
        secondaryContainer = brandRedSubtle,
        onSecondaryContainer = brandRed,
        tertiaryContainer = brandRedSubtle,
        onTertiaryContainer = brandRed,
        error = brandRed,
        onError = textOnBrand,
        background = surfacePage,
        onBackground = textPrimary,
        surface = surfaceCard,
        onSurface = textPrimary,
        surfaceVariant = surfacePage,
        onSurfaceVariant = textSecondary,
        inverseSurface = textPrimary,
        inverseOnSurface = surfaceCard,
        outline = borderSubtle,
        outlineVariant = borderSubtle,
        surfaceBright = surfaceCard,
        surfaceContainerLowest = surfaceCard,
        surfaceContainerLow = surfaceCard,
        surfaceContainer = surfaceCard,
        surfaceContainerHigh = surfaceCard,
        surfaceContainerHighest = surfaceCard,
        surfaceDim = surfacePage,
    )
}
