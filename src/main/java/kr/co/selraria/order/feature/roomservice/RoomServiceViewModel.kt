package kr.co.selraria.order.feature.roomservice

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.i18n.Strings
import kr.co.selraria.order.core.network.CreateRoomServiceOrderRequest
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.network.PrepareRequest
import kr.co.selraria.order.core.network.RoomServiceItemDto
import kr.co.selraria.order.core.network.RoomServiceOrderItemInput
import kr.co.selraria.order.feature.diagnostics.AppErrorReport
import kr.co.selraria.order.feature.payment.ApproveRequest
import kr.co.selraria.order.feature.payment.CheckoutErrors
import kr.co.selraria.order.feature.payment.PaymentPort
import kr.co.selraria.order.feature.payment.PaymentResult
import kr.co.selraria.order.feature.payment.VatCalculator

/**
 * Drives the room-service request screen. The total is computed from the loaded
 * catalog and charged through the payment port before the order is recorded.
 */
@HiltViewModel
class RoomServiceViewModel @Inject constructor(
    private val api: KioskApi,
    private val strings: Strings,
) : ViewModel() {

    /**
     * The payment port for the priced total. Null by default, so a priced request
     * fails instead of being recorded free.
     */
    var paymentPort: PaymentPort? = null

    /** Active locale code. */
    var langProvider: () -> String = { "ko" }

    /** Localized string, falling back to [fallback] when the catalog has no key. */
    private fun t(key: String, fallback: String): String =
        strings.t(key, langProvider()).takeIf { it != key } ?: fallback

    private val _items = MutableStateFlow<List<RoomServiceItemDto>>(emptyList())
    val items: StateFlow<List<RoomServiceItemDto>> = _items

    private val _quantities = MutableStateFlow<Map<String, Int>>(emptyMap())
    val quantities: StateFlow<Map<String, Int>> = _quantities

    /** Optional free-text request. */
    private val _customerRequest = MutableStateFlow("")
    val customerRequest: StateFlow<String> = _customerRequest

    fun setCustomerRequest(value: String) {
        // Cap the request length.
        _customerRequest.value = value.take(MAX_REQUEST_LENGTH)
    }

    private var submitJob: Job? = null

    /**
     * A paid request that the server has not recorded yet, with its total. The next submit sends it again
     * instead of charging anew.
     */
    private var unrecorded: Pair<CreateRoomServiceOrderRequest, Long>? = null

    private val _state = MutableStateFlow<RoomServiceState>(RoomServiceState.Idle)
    val state: StateFlow<RoomServiceState> = _state

    /** (Re)load the catalog. A fetch failure leaves the catalog unchanged. */
    fun load() {
        viewModelScope.launch(AppErrorReport.handler("roomservice")) {
            // Failures are caught here and never reach the error handler.
            runCatching { api.roomServiceItems() }
                .onSuccess { _items.value = it }
        }
    }

    fun setQuantity(
        itemId: String,
        quantity: Int,
    ) {
        val m = _quantities.value.toMutableMap()
        // Zero or negative removes the entry, so the map only ever holds positive quantities.
        if (quantity <= 0) m.remove(itemId) else m[itemId] = quantity
        _quantities.value = m
    }

    /** What the guest owes for the selected quantities; unknown items count as free. */
    fun totalAmount(): Long {
        var total = 0L
        for ((id, qty) in _quantities.value) {
            val item = _items.value.firstOrNull { it.id == id }
            // For example, price 4500 with quantity 2 adds 9000; an id absent from the catalog
            // adds 0.
            total += (item?.price ?: 0L) * qty
        }
        return total
    }

    /** Charge what is owed (if anything), then record the request. */
    fun submit() {
        // A request already in progress ignores further taps.
        if (submitJob?.isActive == true) return
        val quantities =
            _quantities.value
                .filterValues { it > 0 }
        // An empty selection does nothing and leaves the state unchanged.
        if (quantities.isEmpty()) return
        // Priced once before launching, so edits made while paying cannot change the amount
        // charged; a paid request not yet recorded keeps the total it was charged.
        val paid = unrecorded
        val total = paid?.second ?: totalAmount()
        submitJob = viewModelScope.launch(AppErrorReport.handler("roomservice")) {
            runCatching {
                val orderItems = quantities.map { (id, qty) -> RoomServiceOrderItemInput(id, qty) }
                // A blank request is sent as null rather than an empty string.
                val request = _customerRequest.value.trim().ifEmpty { null }
                if (paid != null) {
                    _state.value = RoomServiceState.Submitting
                    api.createRoomServiceOrder(paid.first)
                } else if (total <= 0L) {
                    // A zero total skips payment entirely, including selections whose items are
                    // missing from the catalog.
                    _state.value = RoomServiceState.Submitting
                    api.createRoomServiceOrder(
                        CreateRoomServiceOrderRequest(items = orderItems, customerRequest = request),
                    )
                } else {
                    // Without a port, a priced request ends in the error state and is never
                    // recorded.
                    val port = paymentPort ?: error("payment_port_missing")
                    // Prepared before entering Paying, so a prepare failure goes straight to the
                    // error state.
                    val prepared = api.prepareRoomServicePayment(PrepareRequest(total))
                    _state.value = RoomServiceState.Paying
                    val breakdown = VatCalculator.breakdown(total)
                    val result =
                        port.approve(
                            ApproveRequest(
                                trid = prepared.trid,
                                totalAmount = total,
                                vat = breakdown.vat,
                                supplyAmount = breakdown.supplyAmount,
                                taxFreeAmount = breakdown.taxFreeAmount,
                            ),
                        )
                    // Declined and failed payments throw, so the order is not recorded and the
                    // error state is shown.
                    when (result) {
                        is PaymentResult.Approved -> {
                            _state.value = RoomServiceState.Submitting
                            // NO_WRAP keeps each payload on one line with no line breaks.
                            val order =
                                CreateRoomServiceOrderRequest(
                                    items = orderItems,
                                    customerRequest = request,
                                    vanTrid = prepared.trid,
                                    vanRawRequest =
                                        Base64.encodeToString(
                                            result.rawRequest,
                                            Base64.NO_WRAP,
                                        ),
                                    vanRawResponse =
                                        Base64.encodeToString(
                                            result.rawResponse,
                                            Base64.NO_WRAP,
                                        ),
                                )
                            unrecorded = order to total
                            api.createRoomServiceOrder(order)
                        }
                        is PaymentResult.Declined -> error("declined:${result.status}")
                        is PaymentResult.Failed -> error(result.reason)
                    }
                }
                // Selection and note are cleared only after the order is recorded; on failure they
                // stay so the guest can retry.
                _quantities.value = emptyMap()
                _customerRequest.value = ""
                unrecorded = null
                _state.value = RoomServiceState.Done(total)
            }.onFailure {
                // A charged request that was not recorded says so, lest the guest pay again; every
                // other failure shows the same localized message. The cause is not kept in the state.
                val charged = unrecorded?.let { CheckoutErrors.afterApproval(status = null, code = null) }
                _state.value = RoomServiceState.Error(
                    charged?.let { t(it.key, it.fallback) } ?: t("kiosk.error.orderFailed", "요청 처리 중 오류가 발생했습니다"),
                )
            }
        }
    }

    fun reset() {
        _state.value = RoomServiceState.Idle
    }

    companion object {
        const val MAX_REQUEST_LENGTH = 200
    }
}
