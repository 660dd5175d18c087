/*
 * Shows a small dark speech bubble reading "Ver." plus the build's version for a few seconds,
 * popped up below an anchor. The LogoVersionBubble object supplies the timing values, the scale
 * origin and the text. The composable drives a MutableTransitionState from a LaunchedEffect keyed
 * on showTick. The bubble shape is a rounded rectangle with a triangular tail at its top center,
 * built in pixels, and the shadow and the background both use it.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import kr.co.selraria.order.core.design.NuruTheme

/**
 * 로고 탭 버전 말풍선의 수치 상수.
 */
object LogoVersionBubble {

    /** 말풍선이 화면에 머무는 시간(ms). */
    const val SHOW_MS = 3_000L

    /** 말풍선 등장 애니메이션 ms. */
    const val ENTER_MS = 350

    /** 말풍선 퇴장 애니메이션 ms. */
    const val EXIT_MS = 400

    /** scale 변환 기준점(가로 중앙, 위쪽). */
    val ORIGIN = TransformOrigin(0.5f, 0f)

    /** "Ver." 접두사를 붙인 버전 문구. */
    fun text(versionName: String): String = "Ver.$versionName"

    /** 현재 빌드의 말풍선 문구. */
    fun current(): String = text("2.3.89")
}

/** 현재 버전을 잠깐 보여주는 작은 말풍선. */
@Composable
fun LogoVersionBubblePopup(
    showTick: Int,
    offset: Dp,
    gap: Dp = 4.dp,
) {
    // showTick 이 바뀌면 보이기 → 3초 후 사라짐. 0 이면 아무것도 하지 않는다.
    val visibleState = remember { MutableTransitionState(false) }
    // A new showTick value cancels the running effect and starts a fresh one, so repeated taps
    // restart the 3000 ms hide timer instead of stacking hides.
    LaunchedEffect(showTick) {
        // Zero is the idle value: the first composition with 0 never shows the bubble.
        if (showTick == 0) return@LaunchedEffect
        visibleState.targetState = true
        delay(3000L)
        visibleState.targetState = false
    }
    // Once the exit animation finishes, both states are false and the Popup leaves composition
    // entirely.
    if (!visibleState.currentState && !visibleState.targetState) return

    val density = LocalDensity.current
    // The vertical offset is offset plus gap, in whole pixels: with offset 40.dp, gap 4.dp and
    // density 2, this gives 88 px.
    val offsetYPx = with(density) { (offset + gap).roundToPx() }
    // 꼬리 크기와 모서리 반경을 density 기준으로 dp → px 변환해서 shape 에 넘긴다.
    val bubbleShape = remember(density) {
        bubbleShape(
            tailW = with(density) { TAIL_W.toPx() },
            tailH = with(density) { TAIL_H.toPx() },
            r = with(density) { RADIUS.toPx() },
        )
    }

    // The popup sits at the top center of its parent, shifted down by offsetYPx. Because it is
    // non-focusable, it does not take focus from the screen beneath.
    Popup(
        alignment = Alignment.TopCenter,
        offset = IntOffset(0, offsetYPx),
        properties = PopupProperties(focusable = false),
    ) {
        // Scaling around ORIGIN (top center) makes the bubble grow out of, and shrink back into,
        // its tail tip. The springy enter overshoots slightly, with dampingRatio below 1.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = scaleIn(
                initialScale = 0f,
                transformOrigin = LogoVersionBubble.ORIGIN,
                animationSpec = spring(dampingRatio = 0.55f, stiffness = 320f),
            ) + fadeIn(animationSpec = tween(durationMillis = 350)),
            exit = scaleOut(
                targetScale = 0f,
                transformOrigin = LogoVersionBubble.ORIGIN,
                animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing),
            ) + fadeOut(animationSpec = tween(durationMillis = 400)),
        ) {
            // 그림자와 배경을 꼬리까지 포함한 말풍선 모양에 적용한다.
            Box(
                modifier = Modifier
                    .padding(4.dp)           // shadow 가 잘리지 않도록 안쪽 여백
                    .shadow(elevation = 6.dp, shape = bubbleShape)
                    .background(
                        color = NuruTheme.colors.textPrimary,
                        shape = bubbleShape,
                    )
                    // 꼬리 높이만큼 본문을 아래로
                    .padding(start = 12.dp, top = TAIL_H + 6.dp, end = 12.dp, bottom = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The colors are inverted against the page: textPrimary fills the bubble and
                // surfaceCard colors the text. One line keeps the bubble's width tied to the text.
                Text(
                    text = LogoVersionBubble.current(),
                    color = NuruTheme.colors.surfaceCard,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

private val TAIL_W = 12.dp
/**
 * Internal because the body's top padding adds TAIL_H so the text sits below the tail area of the
 * shape.
 */
internal val TAIL_H = 6.dp
private val RADIUS = 10.dp

/**
 * The body fills y from tailH to the full height, and the tail rises to y = 0. With w = 100, tailW
 * = 24 and tailH = 12, the triangle's points are (38,13), (50,0) and (62,13).
 */
private fun bubbleShape(tailW: Float, tailH: Float, r: Float): Shape = object : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            addRoundRect(
                RoundRect(0f, tailH, w, h, CornerRadius(r, r))
            )
            val cx = w / 2f
            // Starting the triangle at tailH + 1 overlaps the rectangle's top edge by one pixel,
            // so the two filled areas meet without a gap.
            moveTo(cx - tailW / 2f, tailH + 1f)
            lineTo(cx, 0f)
            lineTo(cx + tailW / 2f, tailH + 1f)
            close()
        }
        return Outline.Generic(path)
    }
}
