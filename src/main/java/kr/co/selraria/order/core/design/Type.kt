/*
 * Builds the app's text styles. A variable font family is made from one font resource, with one
 * weight-axis setting per entry in AppFonts.WEIGHTS. Two Material 3 Typography sets come from the
 * same builder: one uses that family and one uses the system default font. Each set is built
 * lazily and reached through an internal getter. A composition local carries the current family
 * and falls back to the default font, and an extension turns on fixed-width digits for number
 * labels.
 */
package kr.co.selraria.order.core.design

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import kr.co.selraria.order.R

/**
 * 앱 공용 가변 폰트(Variable Font).
 * 굵기마다 같은 폰트 리소스에 FontVariation으로 wght 축을 지정한다.
 */
@OptIn(ExperimentalTextApi::class)
val AppFontFamily = FontFamily(
    AppFonts.WEIGHTS.map { weight ->
        Font(
            resId = R.font.selraria_sans_kr,
            weight = weight,
            variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
        )
    },
)

/**
 * 현재 테마가 사용하는 폰트 패밀리. 기본값은 시스템 기본 폰트.
 */
val LocalAppFontFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

/**
 * The lazy delegate builds this Typography on first read of selrariaTypography and then keeps and
 * reuses it; the default lazy mode synchronizes that first build.
 */
private val SELRARIA_TYPOGRAPHY: Typography by lazy { buildSelrariaTypography(AppFontFamily) }
/**
 * Uses the same builder with FontFamily.Default, so both sets have identical sizes, weights and
 * line heights and differ only in font family.
 */
private val SYSTEM_TYPOGRAPHY: Typography by lazy { buildSelrariaTypography(FontFamily.Default) }

/** 앱 폰트 Typography. */
internal val selrariaTypography: Typography get() = SELRARIA_TYPOGRAPHY

/** OS 기본 폰트 Typography. */
internal val systemFontTypography: Typography get() = SYSTEM_TYPOGRAPHY

/**
 * Only these seven styles get appFont. Every other Typography slot keeps Material's default style
 * and does not use the given family. Example: displaySmall is 40sp bold with a 48sp line height.
 */
private fun buildSelrariaTypography(appFont: FontFamily): Typography = Typography(
    displaySmall = TextStyle(
        fontFamily = appFont,
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 48.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = appFont,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 36.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = appFont,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = appFont,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = appFont,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = appFont,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = appFont,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
    ),
)

/**
 * OpenType tabular-nums(`tnum`)를 적용한 스타일.
 * 자릿수에 따라 너비가 바뀌지 않아야 하는 숫자 라벨에 적용한다.
 */
fun TextStyle.tabularNums(): TextStyle = copy(fontFeatureSettings = "tnum")
