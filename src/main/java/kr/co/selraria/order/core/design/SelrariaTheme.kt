package kr.co.selraria.order.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * small uses the chip radius, and medium and large both use the card radius, so large Material
 * surfaces get the same corners as cards.
 */
private val SelrariaShapes =
    Shapes(
        small = RoundedCornerShape(Radius.chip),
        medium = RoundedCornerShape(Radius.card),
        large = RoundedCornerShape(Radius.card),
    )

/**
 * 앱 루트 테마. 톤 팔레트를 [CompositionLocalProvider] 로 내려보내고,
 * Material3 [MaterialTheme] 로도 감싸 기본 컴포넌트(Text/Surface 등) 색·타이포를 맞춘다.
 *
 * [lang] 은 주 언어 코드(예: "ko", "ja", "zh") — 그에 맞는 [AppFontPolicy] 폰트를 트리
 * 전체에 내린다.
 */
@Composable
fun SelrariaTheme(
    darkTheme: Boolean = false,
    lang: String? = null,
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkNuruColors else LightNuruColors
    // The 1.15 factor multiplies the system font scale (1.0 becomes 1.15, 1.3 becomes about 1.5).
    // Only sp text grows; dp layout is unchanged.
    val baseDensity = LocalDensity.current
    // 글자 크기만 1.15배 키운 Density 를 트리에 내려보낸다.
    val scaledDensity = Density(baseDensity.density, baseDensity.fontScale * 1.15f)
    CompositionLocalProvider(
        LocalNuruColors provides colors,
        LocalDensity provides scaledDensity,
        LocalAppFontFamily provides AppFontPolicy.fontFamilyFor(lang),
    ) {
        // MaterialTheme sits inside the provider, so its content sees the scaled density and the
        // language font family.
        MaterialTheme(
            colorScheme = colors.toMaterialScheme(),
            shapes = SelrariaShapes,
            // 앱 전체에 한·일·중 안전 타이포그래피 적용(주 언어에 맞춘 패밀리).
            typography = AppFontPolicy.typographyFor(lang),
            content = content,
        )
    }
}
