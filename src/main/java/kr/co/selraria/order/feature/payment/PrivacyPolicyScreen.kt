/*
 * Renders a full-screen policy page in which every string comes from the caller's localize lookup,
 * which takes a key and a fallback and by default returns the fallback. Article pairs are read on
 * each composition from numbered keys. They then drive either a list of headings and paragraphs or
 * a single notice. A fixed bottom bar holds the close button, which only calls onBack.
 */
package kr.co.selraria.order.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme

/**
 * Upper bound of the numbered key range that is scanned; slots above this are never looked up.
 */
private const val POLICY_ARTICLE_SLOTS = 10

/**
 * 개인정보 처리방침 화면. 조(article) 슬롯을 확장 가능한 구조로 둔다 —
 * 번역 값이 채워진 조항만 노출되며, 모든 슬롯이 공란이면 슬롯은 나오지 않고
 * "약관 전문 준비 중" 안내만 보인다. 값만 채우면 코드 수정 없이 표시된다.
 */
@Composable
fun PrivacyPolicyScreen(
    onBack: () -> Unit,
    localize: (String, String) -> String = { _, f -> f },
) {
    // 채워진(비어있지 않은) 조항만 모은다.
    val articles = (1..POLICY_ARTICLE_SLOTS).mapNotNull { i ->
        val title = localize("kiosk.policy.article$i.title", "")
        // The empty fallback makes a missing key yield a blank string, so with the default
        // localize every slot is blank and articles ends up empty.
        val body = localize("kiosk.policy.article$i.body", "")
        // A slot is kept if either half has text; for example, a title with a blank body stays and
        // renders only its heading. Slot order is preserved and gaps are skipped.
        if (title.isNotBlank() || body.isNotBlank()) title to body else null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NuruTheme.colors.surfaceCard),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column the height left after the bottom bar is measured, so long
        // text scrolls here while the close bar stays visible; padding after verticalScroll lies
        // inside the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = localize("kiosk.policy.title", "개인정보 처리방침"),
                color = NuruTheme.colors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
            )

            if (articles.isEmpty()) {
                Text(
                    text = localize(
                        "kiosk.policy.pending",
                        "약관 전문은 준비 중입니다. 자세한 내용은 프런트로 문의해 주세요.",
                    ),
                    modifier = Modifier.padding(top = 20.dp),
                    color = NuruTheme.colors.textSecondary,
                    fontSize = 16.sp,
                )
            } else {
                // Each half is checked again because a kept pair may still have one blank side.
                articles.forEach { (title, body) ->
                    if (title.isNotBlank()) {
                        Text(
                            text = title,
                            modifier = Modifier.padding(top = 24.dp),
                            color = NuruTheme.colors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    if (body.isNotBlank()) {
                        Text(
                            text = body,
                            modifier = Modifier.padding(top = 8.dp),
                            color = NuruTheme.colors.textSecondary,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(NuruTheme.colors.surfacePage)
                .padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The whole 60dp rounded area is the click target; clip precedes background and
            // clickable so the fill and ripple follow the corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(NuruTheme.colors.brandRed)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = localize("kiosk.common.close", "닫기"),
                    color = NuruTheme.colors.textOnBrand,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
