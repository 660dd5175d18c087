/*
 * Draws one cart line as a bordered, rounded row with a fixed 48dp thumbnail on the left and a
 * column on the right that takes the rest of the width. The column stacks the name, an option
 * summary when one is present, and a row with the quantity and the line total. Whether the
 * quantity can be edited depends only on whether the line has an onQuantityChange callback. The
 * price text comes from PriceFormat.won, which gets lineTotal and the translator t.
 */
package kr.co.selraria.order.core.design.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.PriceFormat
import kr.co.selraria.order.core.design.tabularNums

/**
 * 장바구니 한 라인: 48dp 썸네일 + 이름(1줄 말줄임) + 선택 옵션 요약 + 수량 컨트롤(수량 변경이 가능할 때) 또는 ×수량 +
 * 라인 합계.
 */
@Suppress("ktlint:compose:modifier-missing-check")
@Composable
fun CartRailItemContent(
    line: CartLine,
    t: (String, String) -> String,
) {
        // Clip and border use the same 12dp shape, so the outline follows the clipped corners.
        // Padding comes after the border in the chain, so the 11dp inset sits inside the outline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(12.dp))
                .padding(11.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // 썸네일은 고정 크기, 이름/옵션 컬럼은 나머지 폭을 채운다.
            MediaImage(
                url = line.imageUrl,
                label = line.name,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            // weight(1f) gives this column whatever width is left after the 48dp thumbnail and the
            // 11dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                // The name is held to one line and ends in an ellipsis, so long names never push
                // the quantity row down.
                Text(
                    text = line.name,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = NuruTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null, empty or whitespace-only summary such as "  " adds no Text at all, so
                // its 2dp top gap does not appear either.
                line.optionSummary
                    ?.takeIf(String::isNotBlank)
                    ?.let { summary ->
                        Text(
                            text = summary,
                            fontSize = 12.sp,
                            color = NuruTheme.colors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                // With a callback, QuantityControl passes deltas of +1 or -1 and receives
                // maxQuantity as its max. Without one, the Elvis branch shows read-only text, for
                // example "×3" for quantity 3.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    // 수량 변경이 가능하면 인라인 컨트롤, 아니면 읽기 전용 ×수량.
                    line.onQuantityChange
                        ?.let { change ->
                            QuantityControl(
                                count = line.quantity,
                                enabled = true,
                                onIncrease = { change(1) },
                                onDecrease = { change(-1) },
                                max = line.maxQuantity,
                            )
                        }
                        ?: Text(
                            text = "×${line.quantity}",
                            fontSize = 12.sp,
                            color = NuruTheme.colors.textSecondary,
                        )
                    // The style is bodyMedium passed through tabularNums, with bold weight laid
                    // over it.
                    Text(
                        text = PriceFormat.won(line.lineTotal, t),
                        style = MaterialTheme.typography.bodyMedium.tabularNums(),
                        fontWeight = FontWeight.Bold,
                        color = NuruTheme.colors.textPrimary,
                    )
                }
            }
        }
    }
