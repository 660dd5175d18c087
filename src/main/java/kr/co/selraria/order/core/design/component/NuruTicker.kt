package kr.co.selraria.order.core.design.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlinx.coroutines.delay
import kr.co.selraria.order.R
import kr.co.selraria.order.core.design.KioskLayout
import kr.co.selraria.order.core.design.NuruTheme

/** 티커 흐름 속도 (dp/초). */
private const val TICKER_SPEED_DP_PER_SEC = 25f

/** 프레임 시각(ns)을 약 33ms 간격으로 갱신하는 시계. 시작 전에는 0. */
@Composable
private fun rememberTickerClock(): State<Long> = produceState(0L) {
    while (true) {
        // Each loop waits for the next frame's timestamp and then pauses 33 ms, so readers see
        // roughly 30 updates per second.
        withFrameNanos { value = it }
        // The delay only lowers how often the value changes; elapsed time is still taken from real
        // frame timestamps.
        delay(33L)
    }
}

/**
 * 하단 LIVE 티커: pill 뱃지 + 좌측으로 흐르는 메시지.
 * 메시지가 비면 아무것도 그리지 않는다.
 *
 * 흐름은 시계 기반: 메시지 한 벌 너비(W)에 대해 `offset = (경과초 * v) mod W`로 좌측으로
 * 밀어내고, 뒤에 이어 붙인 복제가 offset이 W마다 0으로 되감길 때 원위치에서 이어받는다.
 */
@Composable
fun NuruTicker(
    items: List<TickerItem>,
    modifier: Modifier = Modifier,
    liveLabel: String = "LIVE",
    /** 메시지 우측 부연 텍스트 (예: '최근 갱신 ...'). null이면 미표시. */
    caption: String? = null,
) {
    // With no items the whole ticker is skipped, including the LIVE badge and the caption.
    if (items.isEmpty()) return
    val colors = NuruTheme.colors
    val clock = rememberTickerClock()
    var containerW by remember { mutableIntStateOf(0) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(KioskLayout.TICKER_HEIGHT)
            // 카드와 같은 표면색 배경.
            .background(colors.surfaceCard)
            .padding(horizontal = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측 LIVE 배지 (pill, brandRed).
        LiveBadge(liveLabel, clock)

        // 우측 흐름 메시지 영역(남은 폭 전부) — 넘치는 부분은 잘라낸다.
        Box(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { containerW = it.width },
        ) {
            ScrollingMessages(items, containerW, clock)
        }

        // In a Row, weighted children are measured last, so the caption gets its own width first
        // and the message area takes what is left.
        if (caption != null) {
            Text(
                text = caption,
                modifier = Modifier.padding(start = 16.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * LIVE 뱃지: 1.6초 주기로 점이 깜빡이고(불투명도 1 → 0.25 → 1),
 * 그 뒤로 확산 링이 퍼져 나간다. 두 모션 모두 시계 기반.
 */
@Composable
private fun LiveBadge(label: String, clock: State<Long>) {
    val colors = NuruTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(colors.brandRed)
            .padding(horizontal = 10.dp, vertical = LiveBadgeLayout.VERTICAL_PADDING),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 첫 프레임 시각을 기준점으로 잡는다.
        val blinkPhase = remember { longArrayOf(0L) }

        // 1.6초 주기 안에서의 진행도 (0..1).
        fun phase(): Float {
            val now = clock.value
            // Zero means the clock has not ticked yet, so the first nonzero frame time becomes the
            // origin. The array write does not trigger recomposition.
            if (blinkPhase[0] == 0L && now != 0L) {
                blinkPhase[0] = now
            }
            // Nanoseconds are cut to whole milliseconds and then taken modulo the 1600 ms period.
            // For example, 2,400,000,000 ns gives 2400 ms, then 800, which is phase 0.5.
            return ((now - blinkPhase[0]) / 1_000_000L % 1600).toFloat() / 1600
        }

        fun dotAlpha(): Float {
            val p = phase()
            // This is a triangle wave: 0 at p=0, 1 at p=0.5, and back to 0, so alpha bottoms out
            // at 0.25 mid-cycle.
            val tri = (if (p < 0.5f) p else 1f - p) * 2f
            return 1f - 0.75f * FastOutSlowInEasing.transform(tri)
        }

        fun ring(): Float = LinearOutSlowInEasing.transform(phase())

        // 5dp 점 (textOnBrand 색). 뒤로 확산 링.
        val dotColor = colors.textOnBrand
        Box(
            modifier = Modifier
                .size(5.dp)
                // 확산 링: 반지름 1 → 2.6배, 불투명도 0.35 → 0 (LinearOutSlowIn).
                .drawBehind {
                    val radius = size.minDimension / 2f
                    // The clock is read inside the draw lambda, so each tick redraws without
                    // recomposing.
                    val factor = ring()
                    drawCircle(
                        color = dotColor,
                        radius = radius * (1f + 1.6f * factor),
                        alpha = 0.35f * (1f - factor),
                    )
                }
                .graphicsLayer {
                    // Reading the clock in the layer block means only the layer updates on each
                    // tick.
                    alpha = dotAlpha()
                }
                .clip(CircleShape)
                .background(dotColor),
        )
        Text(
            text = label,
            color = colors.textOnBrand,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                lineHeight = 11.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
            ),
        )
    }
}

/** 흐름 메시지. 한 벌 너비가 바뀌면 원위치(offset=0)에서 새로 시작. */
@Composable
private fun ScrollingMessages(items: List<TickerItem>, containerW: Int, clock: State<Long>) {
    var trackW by remember { mutableIntStateOf(0) }
    // 복제 벌 수: 한 벌 너비(trackW)가 잡히기 전에는 2벌, 잡힌 뒤에는 컨테이너를
    // 채우고도 남도록 (containerW / trackW + 2)벌 (최소 2벌).
    val clones = remember(trackW, containerW) {
        // For example, containerW 1000 and trackW 300 give 1000/300 + 2 = 5 sets, so the row stays
        // filled while it shifts by up to one set.
        if (trackW > 0) (containerW / trackW + 2).coerceAtLeast(2) else 2
    }

    val density = LocalDensity.current
    val speedPx = with(density) { TICKER_SPEED_DP_PER_SEC.dp.toPx() }
    // Keyed on width and density so the start time resets and scrolling restarts from offset 0.
    val moveStart = remember(trackW, speedPx) { longArrayOf(0L) }

    fun offsetPx(): Float {
        // Until one set has been measured there is no scroll, which also avoids taking a remainder
        // by zero.
        if (trackW <= 0) return 0f
        val now = clock.value
        if (moveStart[0] == 0L && now != 0L) {
            moveStart[0] = now
        }
        // For example, 10 s at 75 px/s is 750 px, and 750 % 300 gives 150 px.
        return floor((now - moveStart[0]) / 1e9f * speedPx % trackW)
    }

    // The unbounded width lets the sets lay out past the container instead of being squeezed. The
    // parent's clipToBounds hides the overflow.
    Row(
        modifier = Modifier
            .wrapContentWidth(Alignment.Start, unbounded = true)
            .graphicsLayer {
                // W에 대해 좌측으로 밀어내고 0~W에서 되감아 끊김 없는 무한 스크롤.
                // 이동량은 정수 픽셀로 내림한다.
                translationX = -offsetPx()
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 본체(1벌, 기준 너비 측정) + 복제 → 끊김 없이 순환.
        repeat(clones) { set ->
            Row(
                modifier = if (set == 0) {
                    // All sets are identical, so measuring only the first gives one set's width,
                    // including every item's end padding.
                    Modifier.onSizeChanged { trackW = it.width }
                } else {
                    Modifier
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items.forEach { item -> MessageItem(item) }
            }
        }
    }
}

@Composable
private fun MessageItem(item: TickerItem) {
    val colors = NuruTheme.colors
    // The end padding also spaces the last item of one set from the first item of the next, so the
    // seam looks like any other gap.
    Row(
        modifier = Modifier.padding(end = 38.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.fromHq) {
            Image(
                painter = painterResource(R.drawable.ic_selraria_mark),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_notice_site),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.textBody,
            )
        }
        Text(
            text = item.message,
            modifier = Modifier.padding(start = 8.dp),
            color = colors.textBody,
            fontSize = 14.sp,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
    }
}
