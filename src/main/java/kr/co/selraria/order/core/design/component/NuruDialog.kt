package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.Radius

/**
 * 공용 모달 다이얼로그 셸: 제목 + 닫기(X) 헤더, 구분선, 그 아래 [content].
 *
 * 바깥 탭·뒤로 가기·X 모두 [onDismiss] 를 부른다. 폭은 [width] 로 고정하고(플랫폼 기본 폭 미사용),
 * 본문 패딩은 [content] 가 정한다.
 */
@Composable
fun NuruDialog(
    title: String,
    onDismiss: () -> Unit,
    width: Dp = 520.dp,
    content: @Composable () -> Unit,
) {
    // Outside taps and back presses reach onDismiss through onDismissRequest. The platform default
    // width is turned off so that the fixed width below applies.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Clip comes before background, so the card colour is drawn inside the rounded corners and
        // not as a square behind them.
        Column(
            Modifier
                .width(width)
                .clip(RoundedCornerShape(Radius.card))
                .background(NuruTheme.colors.surfaceCard),
        ) {
            // 헤더: 제목(한 줄) … 닫기
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
            ) {
                // weight(1f) gives the title the leftover row width, so a long title ellipsizes
                // instead of pushing the close button out.
                Text(
                    text = title,
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A 44dp circular touch area around a 20dp icon. Clip comes before clickable, so
                // the ripple stays round.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(NuruIcons.Delete, contentDescription = null, tint = NuruTheme.colors.textSecondary, modifier = Modifier.size(20.dp))
                }
            }
            // A 1dp divider between header and content. The content below supplies its own
            // padding.
            Box(Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle))
            content()
        }
    }
}
