/*
 * Shows a rotating set of ad slides, or the logo and touch hint when there are none. The caller
 * owns the slide index: this screen only reports the next index through onIndexChange and shows
 * whatever index comes back. Each show of a slide is identified by the slide plus a cycle counter.
 * That pair keys the impression report, the phase state, the advance timer and the media view, so
 * they all restart together. Images move on through phase changes, videos through their completion
 * listener, and errors through AdErrorPolicy.
 */
package kr.co.selraria.order.feature.idlead

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kr.co.selraria.order.R

/**
 * 무조작 대기 화면 — 준비된 광고 슬라이드(`file://` 로컬 미디어)를 차례로 보여 준다.
 *
 * - 이미지는 [AdSlide.durationSec] 초, 영상은 끝날 때까지 보여 주고 다음 슬라이드로 넘어간다([onIndexChange]).
 * - 슬라이드가 화면에 나올 때마다 [onAdShown](adId) — 노출 집계와 마지막 광고 기록용.
 * - 재생·표시 오류는 [AdErrorPolicy]대로: 잠시 뒤 로컬 파일을 폐기하고([onAdBroken], 로컬 URL) 다음으로.
 * - 어디든 터치하면 [onWake] — 대기를 풀고 손님 화면으로.
 * - 보여 줄 광고가 없으면 로고와 터치 안내만 보인다.
 *
 * [resolve] 는 카탈로그 키와 기본 문구로 표시할 워딩을 고른다 — 기본값은 기본 문구를 그대로 쓴다.
 */
@Composable
fun IdleAdScreen(
    slides: List<AdSlide>,
    index: Int,
    onIndexChange: (Int) -> Unit,
    onAdShown: (String) -> Unit,
    onAdBroken: (String) -> Unit,
    onWake: () -> Unit,
    modifier: Modifier = Modifier,
    resolve: I18nResolver = { _, fallback -> fallback },
) {
    val interactionSource = remember { MutableInteractionSource() }
    // 같은 슬라이드가 다시 나와도(슬라이드 1장 등) 타이머와 노출 기록을 새로 하도록 바퀴 수를 센다.
    var cycle by remember { mutableIntStateOf(0) }
    // Effects and VideoView listeners outlive recompositions, so they read these wrappers to call
    // the caller's latest lambdas instead of the ones captured when they started.
    val shown by rememberUpdatedState(onAdShown)
    val broken by rememberUpdatedState(onAdBroken)
    val indexChange by rememberUpdatedState(onIndexChange)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onWake),
        contentAlignment = Alignment.Center,
    ) {
        if (slides.isEmpty()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(R.drawable.logo_wordmark_dark),
                    contentDescription = null,
                    modifier = Modifier.width(320.dp),
                    contentScale = ContentScale.Fit,
                )
                TouchHint(resolve, Modifier.padding(top = 32.dp))
            }
            // Returning here means no effects or timers run while the list is empty, so nothing is
            // reported and the index never changes.
            return@Box
        }
        // mod keeps the result in 0 until size even for an out-of-range or negative index: with 3
        // slides, index 7 gives 1 and index -1 gives 2.
        val current = index.mod(slides.size)
        val slide = slides[current]
        val size = slides.size

        // Bumping cycle matters when the next index equals the current one. With one slide, (0 +
        // 1) % 1 is 0, and only the new cycle restarts the keyed state and effects.
        fun advance() {
            cycle++
            indexChange((current + 1) % size)
        }

        // 이번 표시의 진행: 보이는 중 → (이미지) 다 그려짐 / 오류.
        var phase by remember(slide, cycle) { mutableIntStateOf(PHASE_SHOWING) }

        // This runs once per (slide, cycle) pair, so recompositions do not report the same show
        // twice.
        LaunchedEffect(slide, cycle) { shown(slide.adId) }
        // A phase change cancels the previous run and starts a new one. PHASE_SHOWING does nothing
        // and waits for a callback. Videos never reach PHASE_LOADED.
        LaunchedEffect(slide, cycle, phase) {
            when (phase) {
                PHASE_LOADED -> {
                    // A zero or negative duration still shows for one second. A value of 5 waits
                    // 5,000 ms.
                    delay(slide.durationSec.coerceAtLeast(1) * 1_000L)
                    advance()
                }
                PHASE_FAILED -> {
                    val action = AdErrorPolicy.onPlaybackError()
                    delay(action.advanceDelayMillis)
                    // The URL passed on is the slide's contentUrl, the local file being shown.
                    if (action.discardLocalFile) broken(slide.contentUrl)
                    advance()
                }
            }
        }

        // Keying on the same pair builds a fresh VideoView or image for every show. The old view's
        // onRelease then stops its playback.
        key(slide, cycle) {
            // Only a media type beginning with "video", in any case, plays as video. Anything else
            // goes to the image loader.
            if (slide.mediaType.startsWith("video", ignoreCase = true)) {
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setOnCompletionListener { advance() }
                            // Returning true marks the error as handled. VideoView then shows no
                            // error dialog of its own, and the completion listener does not also
                            // fire and advance a second time.
                            setOnErrorListener { _, _, _ ->
                                phase = PHASE_FAILED
                                true
                            }
                            setVideoURI(Uri.parse(slide.contentUrl))
                            start()
                        }
                    },
                    onRelease = { it.stopPlayback() },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Each load callback sets phase, which restarts the keyed effect above with the
                // matching branch.
                AsyncImage(
                    model = slide.contentUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                    onError = { phase = PHASE_FAILED },
                    onSuccess = { phase = PHASE_LOADED },
                )
            }
        }
        // This is drawn after the media, so it sits on top of the slide inside the Box.
        TouchHint(resolve, Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp))
    }
}

/**
 * Only LOADED and FAILED start work in the effect. SHOWING is the starting state for every show.
 */
private const val PHASE_SHOWING = 0
private const val PHASE_LOADED = 1
private const val PHASE_FAILED = 2

@Composable
private fun TouchHint(resolve: I18nResolver, modifier: Modifier) {
    // The catalog key is resolved with the Korean text as its fallback.
    Text(
        resolve("kiosk.idle.touchToStart", "화면을 터치해 주문을 시작하세요"),
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 28.dp, vertical = 14.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
