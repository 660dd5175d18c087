/*
 * Shows the guest's order history: a header with a back action and a title, a divider, and then a
 * spinner, an empty message or a lazy list of rows. The nullable pickup-point fields become empty
 * strings once, and they are bundled with the orders and the localizer into an OrdersItemContent.
 * Each list row invokes that bundle by its index. UiStrings names the (key, Korean fallback)
 * lookup signature that OrderCard takes as t.
 */
package kr.co.selraria.order.feature.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.component.EmptyState
import kr.co.selraria.order.core.network.GuestOrder

/** (키, ko 폴백) → 화면 문구. */
typealias UiStrings = (String, String) -> String

/**
 * 주문내역 화면: 뒤로 + 제목, 그리고 최근 주문 카드 목록.
 *
 * 목록이 비어 있는 동안 [loading] 이면 스피너, 아니면 빈 안내. 이미 받은 목록이 있으면
 * 새로 불러오는 동안에도 그 목록을 그대로 보여 준다. 픽업 장소는 세션에서 온 값이라
 * 비어 있을 수 있다.
 */
@Composable
fun OrdersScreen(
    orders: List<GuestOrder>,
    loading: Boolean,
    onBack: () -> Unit,
    pickupPointName: String?,
    pickupPointFloor: String?,
    pickupPointDescription: String?,
    localize: (String, String) -> String,
) {
    // Every card shares the same pickup point and strings; blank values mean "not set".
    val itemContent = remember(orders, pickupPointName, pickupPointFloor, pickupPointDescription, localize) {
        // remember rebuilds this bundle only when the list, a pickup field or the localizer
        // changes, so recompositions with the same inputs share one instance. orEmpty turns a null
        // session value into an empty string, so the bundle only holds non-null strings.
        OrdersItemContent(
            orders,
            pickupPointName.orEmpty(),
            pickupPointFloor.orEmpty(),
            pickupPointDescription.orEmpty(),
            localize,
        )
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(NuruTheme.colors.surfacePage),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(NuruTheme.colors.surfaceCard)
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            // clip comes before clickable, so the press feedback stays inside the rounded shape.
            // The padding after clickable falls inside the clickable area, which widens the touch
            // target.
            Text(
                text = localize("kiosk.common.back", "← 뒤로"),
                color = NuruTheme.colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onBack)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
            Text(
                text = localize("kiosk.orders.title", "주문내역"),
                color = NuruTheme.colors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        // A 1dp line in the border colour separates the header from the content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(NuruTheme.colors.borderSubtle))

        when {
            // The spinner branch is tested first, so an empty list shows the spinner while loading
            // and the empty message otherwise. Any non-empty list goes to the else branch whatever
            // loading is.
            orders.isEmpty() && loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = NuruTheme.colors.brandRed)
            }
            orders.isEmpty() -> EmptyState(
                text = localize("kiosk.orders.empty", "주문 내역이 없습니다"),
                modifier = Modifier.padding(top = 48.dp),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Order ids are unique, so each card keeps its place when the list refreshes.
                items(count = orders.size, key = { index -> orders[index].id }) { index ->
                    with(itemContent) { invoke(index) }
                }
            }
        }
    }
}
