/*
 * Holds the app-wide adult goods unlock flag and draws the screens that guard those goods. The
 * flag lives in Compose snapshot state, so composables that read it redraw when lock or tryUnlock
 * changes it. When a launcher holds a pending action, rememberAdultGateLauncher shows
 * AdultGateDialog. The dialog collects digits through AdultGateRules and checks four of them with
 * AdultGate.tryUnlock. A match clears the pending action and then runs it. AdultLockedImage covers
 * a thumbnail with a blurred, darkened copy of the image and a drawn lock.
 */
package kr.co.selraria.order.feature.catalog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kr.co.selraria.order.core.design.NuruTheme

/**
 * 성인상품 게이트 잠금 상태.
 * 해금은 임시 비밀번호([AdultGateRules.TEMP_PASSWORD]) 확인으로 한다.
 */
object AdultGate {
    /**
     * Starts locked. Only lock and tryUnlock write it. Because it is snapshot state, reads through
     * unlocked, hides, or the default argument of AdultCheck.blocksAdd recompose when it changes.
     */
    private val unlockedState: MutableState<Boolean> = mutableStateOf(false)

    val unlocked: Boolean get() = unlockedState.value

    /** 이 상품을 지금 가려야 하는지(잠금 && 성인상품). */
    fun hides(adultGoods: Boolean): Boolean = adultGoods && !unlocked

    /** 즉시 잠금. */
    fun lock() {
        unlockedState.value = false
    }

    /**
     * Returns the match result. A failed attempt leaves the state as it was, so a wrong entry
     * never re-locks a gate that is already open. For example, tryUnlock("12") fails the length
     * check in passwordMatches and returns false without touching the state.
     */
    fun tryUnlock(input: String, expected: String = AdultGateRules.TEMP_PASSWORD): Boolean {
        val ok = AdultGateRules.passwordMatches(input, expected)
        if (ok) unlockedState.value = true
        return ok
    }
}

/** 대기 중인 동작이 있으면 비밀번호 다이얼로그를 띄우는 launcher 를 기억한다. */
@Composable
internal fun rememberAdultGateLauncher(lang: String): AdultGateLauncher {
    // remember keeps one launcher across recompositions. Its pending field is snapshot state, so a
    // run call that stores an action makes this function recompose and show the dialog.
    val launcher = remember { AdultGateLauncher() }
    // onUnlocked clears pending before it runs the action. The dialog therefore closes first, and
    // if the action calls run again, the gate is already open and the action runs at once.
    launcher.pending?.let { action ->
        AdultGateDialog(
            lang = lang,
            onDismiss = { launcher.pending = null },
            onUnlocked = { launcher.pending = null; action() },
        )
    }
    return launcher
}

/** 4자리 비밀번호 키패드 다이얼로그. 맞추면 [onUnlocked], 틀리면 입력을 비우고 오답 문구를 보인다. */
@Composable
fun AdultGateDialog(lang: String, onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    val s = AdultGateStrings.forLang(lang)
    val c = NuruTheme.colors
    // Holds zero to three digits between presses. A full four-digit entry is never stored, because
    // it is checked and cleared in the same press.
    var input by remember { mutableStateOf("") }
    // Switches the prompt to the error text. Any digit press or delete clears it again.
    var wrong by remember { mutableStateOf(false) }

    // For example, with input "123", pressing '4' gives next "1234". That is four characters, so
    // tryUnlock runs. If appendDigit refuses a non-digit, next equals input and input stays
    // unchanged.
    fun press(c4: Char) {
        val next = AdultGateRules.appendDigit(input, c4)
        wrong = false
        if (next.length == 4) {
            // On success, input is cleared before onUnlocked is called. Under
            // rememberAdultGateLauncher, that call closes the dialog and runs the pending action.
            if (AdultGate.tryUnlock(next)) { input = ""; onUnlocked() }
            else { input = ""; wrong = true }
        } else {
            input = next
        }
    }

    // Turning off the platform default width lets the fixed 420dp column width apply. A back press
    // or an outside tap calls onDismiss, which drops the pending action without running it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(c.surfaceCard)
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 19 뱃지
            Box(
                modifier = Modifier.size(52.dp).clip(CircleShape).background(c.brandRed),
                contentAlignment = Alignment.Center,
            ) { Text("19", color = c.textOnBrand, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold) }
            Spacer(Modifier.height(12.dp))
            Text(s.title, color = c.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(s.body, color = c.textPrimary, fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (wrong) s.wrong else s.prompt,
                color = if (wrong) c.brandRed else c.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            // 4칸 인디케이터
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The number of filled dots equals input.length. Because input is cleared at four
                // digits, at most three dots fill before the check runs.
                repeat(4) { i ->
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (i < input.length) c.textPrimary else c.surfacePage)
                            .border(1.dp, c.borderSubtle, CircleShape),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // 키패드 (1 2 3 / 4 5 6 / 7 8 9 / 취소 0 삭제)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("123", "456", "789").forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each character of a row string becomes its own key, and its Char goes
                        // straight to press.
                        row.forEach { ch -> KeypadKey(ch.toString()) { press(ch) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel calls the same onDismiss as closing the dialog, so the pending action
                    // is dropped.
                    KeypadKey(s.cancel, small = true) { onDismiss() }
                    KeypadKey("0") { press('0') }
                    // Removes the last digit. On an empty input, dropLast returns an empty string,
                    // so nothing changes.
                    KeypadKey(s.delete, small = true) { wrong = false; input = input.dropLast(1) }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(s.footer, color = c.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Every key has a fixed size of 100 by 58dp. The small flag gives the text keys, cancel and
 * delete, a smaller and lighter font than the digits.
 */
@Composable
private fun KeypadKey(text: String, small: Boolean = false, onClick: () -> Unit) {
    val c = NuruTheme.colors
    Box(
        modifier = Modifier
            .size(width = 100.dp, height = 58.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfacePage)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = c.textPrimary, fontSize = if (small) 15.sp else 24.sp, fontWeight = if (small) FontWeight.Medium else FontWeight.Bold)
    }
}

/**
 * 성인용 메뉴 썸네일을 가리는 자물쇠 오버레이.
 * [imageUrl]이 있으면 10x10 으로 줄여 어둡게 깔고, [showLabel]이면 잠금 문구를 붙인다.
 */
@Composable
fun AdultLockedImage(
    imageUrl: String?,
    lang: String,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
) {
    // The dark base shows when there is no image and while the image is loading.
    Box(modifier = modifier.background(Color(0xFF2A2A2A)), contentAlignment = Alignment.Center) {
        // A null or blank URL skips loading, so only the dim layer and the lock are shown.
        if (!imageUrl.isNullOrBlank()) {
            val context = LocalContext.current
            // size(10, 10) has Coil decode a 10 by 10 bitmap. Crop then stretches it over the box,
            // and FilterQuality.None draws it without smoothing. The thumbnail shows as coarse
            // blocks instead of a clear picture.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .size(10, 10)
                    .allowHardware(false)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.None,
            )
        }
        // A 70% black layer dims the blocks so the white lock and label stand out.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            LockGlyph(modifier = Modifier.size(34.dp))
            if (showLabel) {
                Spacer(Modifier.height(6.dp))
                Text(
                    AdultGateStrings.forLang(lang).lockedLabel,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
            }
        }
    }
}

/** Canvas 로 그린 자물쇠 글리프. */
@Composable
private fun LockGlyph(modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas size, so the glyph scales with its modifier.
    // The shank's bounding box spans 0.08h to 0.58h, so the arc ends sit at y 0.33h. The legs
    // start there and run to 0.46h, which overlaps the body at 0.44h and joins the parts.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke width follows the width. At the 34dp size used above, it is about 3.7dp.
        val stroke = w * 0.11f
        // 절반 원형 걸쇠(lock shank)
        drawArc(
            color = Color.White,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.25f, h * 0.08f),
            size = Size(w * 0.50f, h * 0.50f),
            style = Stroke(width = stroke),
        )
        // 걸쇠에서 박스로 내려오는 짧은 다리(legs)
        drawLine(Color.White, Offset(w * 0.25f, h * 0.33f), Offset(w * 0.25f, h * 0.46f), strokeWidth = stroke)
        drawLine(Color.White, Offset(w * 0.75f, h * 0.33f), Offset(w * 0.75f, h * 0.46f), strokeWidth = stroke)
        // 라운딩된 몸체(body)
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(w * 0.12f, h * 0.44f),
            size = Size(w * 0.76f, h * 0.52f),
            cornerRadius = CornerRadius(w * 0.10f, w * 0.10f),
        )
    }
}
