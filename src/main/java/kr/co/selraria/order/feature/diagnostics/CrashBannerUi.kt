/*
 * Shows a full-width strip with the pending crash summary whenever CrashRecorder.pending holds a
 * report, and a full-screen dialog with the whole report text when the strip is tapped. The only
 * shared state is CrashRecorder.pending, which is filled on start and cleared by dismiss. Clearing
 * it makes this composable return before drawing anything on its next recomposition. The local
 * showFull flag only switches between the strip and the dialog.
 */
package kr.co.selraria.order.feature.diagnostics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 이전 실행이 죽었으면 상단에 한 줄 배너를 그리고, 누르면 전체 스택 팝업을 띄운다.
 */
@Composable
fun EvaCrashBanner() {
    // Nothing is drawn while no report is pending. Reading pending.value here makes collectOnStart
    // and dismiss redraw or hide the banner.
    val report = CrashRecorder.pending.value ?: return
    // Captured here because dismiss needs a Context to find the report file, and the click lambdas
    // run outside composition.
    val ctx = LocalContext.current
    // The early return above skips this remember while no report is pending, so when a new report
    // appears the flag starts again at false.
    var showFull by remember { mutableStateOf(false) }

    // Tapping anywhere on the strip opens the dialog, the same as the 자세히 button.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFC62828))
            .clickable { showFull = true }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 1f weight makes the text take the width the two buttons leave, and text beyond four
        // lines ends in an ellipsis.
        Text(
            report.banner,
            color = Color.White, fontSize = 13.sp, lineHeight = 16.sp,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 4
        )
        // Only opens the dialog and leaves the report in place.
        TextButton(onClick = { showFull = true }) { Text("자세히", color = Color.White) }
        // Deletes the merged report, not just this view. A later crash or exit makes a new one.
        TextButton(onClick = { CrashRecorder.dismiss(ctx) }) { Text("닫기", color = Color.White) }
    }

    if (showFull) {
        // The platform default width is turned off so fillMaxSize below can cover the whole
        // screen.
        Dialog(
            onDismissRequest = { showFull = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(
                Modifier.fillMaxSize().background(Color.White).padding(16.dp)
            ) {
                // Header with the title on the left and the two actions on the right.
                Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "지난 다운 기록 (시험 앱 — 이 화면을 사진 찍어 보내 주세요)",
                        color = Color(0xFFC62828), fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                    )
                    // Closes only the dialog, so the banner stays until the report is dismissed.
                    TextButton(onClick = { showFull = false }) { Text("닫기") }
                    // Also deletes the merged report, as the banner's 닫기 does.
                    TextButton(onClick = { showFull = false; CrashRecorder.dismiss(ctx) }) { Text("삭제") }
                }
                // Keeps the header apart from the report text.
                Spacer(Modifier.height(8.dp))
                // The 1f weight gives the text all height left under the header, and
                // verticalScroll lets long stacks scroll inside it. The monospace font keeps stack
                // lines aligned in columns.
                Text(
                    report.full,
                    color = Color.Black, fontSize = 11.sp, lineHeight = 14.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                )
            }
        }
    }
}
