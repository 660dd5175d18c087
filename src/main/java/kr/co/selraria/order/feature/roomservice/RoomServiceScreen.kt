/*
 * Renders a kiosk room-service ordering screen backed by a RoomServiceViewModel. On first
 * composition it asks the view model to load, then collects the items, quantities, state and
 * request note as Compose state. The current state picks one of three views: a completion view, a
 * progress view while paying or submitting, or an editable list with a total and a submit button.
 * Item rows read their quantity from the collected map and send changes back through setQuantity,
 * so order data lives only in the view model. Each label goes through the text callback, which by
 * default returns the Korean fallback it is given.
 */
package kr.co.selraria.order.feature.roomservice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.co.selraria.order.core.network.RoomServiceItemDto

@Composable
fun RoomServiceScreen(
    vm: RoomServiceViewModel,
    lang: String,
    onBack: () -> Unit,
    text: (String, String) -> String = { _, f -> f },
) {
    // LaunchedEffect keyed on Unit runs load once when the screen enters composition. It does not
    // run again on recomposition, only when the screen leaves and comes back.
    LaunchedEffect(Unit) { vm.load() }
    val items by vm.items.collectAsState()
    val quantities by vm.quantities.collectAsState()
    val state by vm.state.collectAsState()

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(text("kiosk.common.back", "← 뒤로")) }
            Text(text("kiosk.roomservice.title", "룸서비스"), style = MaterialTheme.typography.headlineMedium)
        }

        // Binding state to a local s allows the smart casts to Done and Error inside the branches,
        // because a delegated property cannot be smart cast.
        when (val s = state) {
            is RoomServiceState.Done -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text("kiosk.roomservice.done", "요청이 접수되었습니다"), style = MaterialTheme.typography.headlineMedium)
                // A total of zero marks a free request, so the paid line is hidden. The %,d
                // pattern groups thousands with the default locale's separator, so 12500 shows as
                // "₩12,500" in a Korean or English locale.
                if (s.totalAmount > 0) {
                    Text(String.format(text("kiosk.roomservice.paidAmount", "결제 금액 ₩%,d"), s.totalAmount))
                }
                Button(
                    onClick = { vm.reset(); onBack() },
                    modifier = Modifier.padding(top = 24.dp)
                ) { Text(text("kiosk.common.confirm", "확인")) }
            }
            RoomServiceState.Paying, RoomServiceState.Submitting -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                // Paying is compared by equality with the object, so Submitting falls to the
                // receiving message.
                val message = if (s == RoomServiceState.Paying) {
                    text("kiosk.order.paying", "카드 결제를 진행해주세요")
                } else {
                    text("kiosk.roomservice.receiving", "요청을 접수하고 있습니다…")
                }
                Text(
                    message,
                    Modifier.padding(top = 16.dp)
                )
            }
            else -> {
                // The else branch covers every other state, including Error. After an error the
                // message appears above a list that is still editable, so the guest can change the
                // order and submit again.
                if (s is RoomServiceState.Error) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                }
                // weight(1f) gives the list only the height left after the header, note field and
                // total row, so those stay on screen while the list scrolls.
                LazyColumn(Modifier.weight(1f).padding(vertical = 12.dp)) {
                    // Rows are keyed by item id, so ids must be unique; this also keeps each row's
                    // identity when the list changes.
                    items(items, key = { it.id }) { item ->
                        val qty = quantities[item.id] ?: 0
                        // An item missing from the quantities map is shown with quantity 0.
                        RoomServiceCardBody(item, lang, text, vm, qty)
                    }
                }
                // The note is collected inside this branch, so it is only observed while the list
                // view is shown.
                val customerRequest by vm.customerRequest.collectAsState()
                OutlinedTextField(
                    value = customerRequest,
                    onValueChange = vm::setCustomerRequest,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    label = { Text(text("kiosk.roomservice.requestNote", "요청사항 (선택)")) },
                    placeholder = { Text(text("kiosk.roomservice.requestNoteHint", "예: 수건 2장 추가로 부탁드려요")) },
                    minLines = 1, maxLines = 3,
                )
                // totalAmount is a plain call, not collected state. It is recomputed whenever a
                // collected value changes and this block recomposes.
                val total = vm.totalAmount()
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    if (total > 0) {
                        Text(
                            String.format(
                                text("kiosk.roomservice.paidAmount", "결제 금액 ₩%,d"),
                                total
                            ),
                            style = MaterialTheme.typography.titleLarge
                        )
                    } else {
                        Text(
                            text("kiosk.roomservice.freeRequest", "무료 요청"),
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    Button(
                        onClick = { vm.submit() },
                        enabled = quantities.isNotEmpty()
                    ) {
                        if (total > 0) {
                            Text(text("kiosk.roomservice.payAndRequest", "결제하고 요청"))
                        } else {
                            Text(text("kiosk.roomservice.request", "요청하기"))
                        }
                    }
                }
            }
        }
    }
}

/** 룸서비스 품목 한 줄: 이름·가격과 수량 −/+ 버튼. */
@Composable
internal fun RoomServiceCardBody(
    item: RoomServiceItemDto,
    lang: String,
    text: (String, String) -> String,
    vm: RoomServiceViewModel,
    qty: Int,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The name falls back from the chosen language to "ko" and then to the raw id. For
            // example, lang "en" with only a Korean name shows the Korean text.
            Text(item.nameI18n[lang] ?: item.nameI18n["ko"] ?: item.id)
            Text(
                if (item.price == 0L) {
                    text("kiosk.roomservice.free", "무료")
                } else {
                    "₩${item.price}"
                }
            )
        }
        // Both buttons pass the shown quantity minus or plus one. The row sets no limit itself, so
        // range handling is left to setQuantity.
        TextButton(onClick = { vm.setQuantity(item.id, qty - 1) }) { Text("−") }
        Text(qty.toString(), modifier = Modifier.padding(horizontal = 8.dp))
        TextButton(onClick = { vm.setQuantity(item.id, qty + 1) }) { Text("+") }
    }
}
