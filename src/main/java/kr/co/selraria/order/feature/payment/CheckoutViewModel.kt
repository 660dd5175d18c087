/*
 * Drives one kiosk checkout. It checks the guest phone, reconciles leftover paid orders, has the
 * server prepare the payment and fix the amount, approves through the injected PaymentPort, then
 * creates the order, publishing progress on `state`. paymentPort must be set before checkout() is
 * called. An approved order request is written to cacheDao before createOrder, so
 * PendingOrderReconciler can retry it later. The companion-wide checkoutActive flag keeps those
 * retries from running during a checkout. Separately, it previews the delivery fee and ETA, cached
 * by a cart key, and exposes a PendingCancelQueue backed by the same DAO.
 */
package kr.co.selraria.order.feature.payment

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.core.cache.CacheDao
import kr.co.selraria.order.core.cache.PendingCancel
import kr.co.selraria.order.core.network.CartValidateItem
import kr.co.selraria.order.core.network.CartValidateRequest
import kr.co.selraria.order.core.network.CreateOrderRequest
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.network.OrderItemInput
import kr.co.selraria.order.core.network.PaymentSummary
import kr.co.selraria.order.core.network.SelectedOptionInput
import kr.co.selraria.order.feature.agent.PendingCancelCounts
import kr.co.selraria.order.feature.agent.PendingOrderCounts
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.cart.CartStore
import kr.co.selraria.order.feature.cart.CutleryChoiceStore
import kr.co.selraria.order.feature.cart.ServerEta
import kr.co.selraria.order.feature.tracking.ActivityEventType
import kr.co.selraria.order.feature.tracking.ActivityTracker
import retrofit2.HttpException

// pickupPolicy 와 무관하게 항상 배달로 주문한다.
fun orderMethodFor(@Suppress("UNUSED_PARAMETER") pickupPolicy: String?): String = "delivery"

/**
 * 체크아웃: 서버 재검증 → 결제 승인 → 주문 생성.
 * 네트워크 단계는 KioskApi, 결제는 PaymentPort.
 */
@HiltViewModel
class CheckoutViewModel @Inject constructor(
    private val api: KioskApi,
    private val cartStore: CartStore,
    internal val cacheDao: CacheDao,
    private val strings: kr.co.selraria.order.core.i18n.Strings,
    private val tracker: ActivityTracker,
    val guestContact: GuestContactStore,
    val cutlery: CutleryChoiceStore,
) : ViewModel() {

    /** 마지막 배달비 미리보기에 쓴 장바구니 키 — 같은 카트면 서버를 다시 부르지 않는다. */
    private var lastPreviewKey: String? = null

    /**
     * Treats a translation equal to the key as missing and shows the Korean fallback instead. The
     * language is read from langProvider on every call.
     */
    private fun localize(key: String, fallback: String): String {
        val translated = strings.t(key, langProvider())
        return if (translated == key) fallback else translated
    }

    /** 결제 전 배달비 미리보기 금액. */
    private val _deliveryFee = MutableStateFlow<Long?>(null)
    val deliveryFee: StateFlow<Long?> = _deliveryFee

    private val _deliveryFeeLoading = MutableStateFlow(false)
    val deliveryFeeLoading: StateFlow<Boolean> = _deliveryFeeLoading

    /** 서버가 내려준 배달 ETA. delivery 주문에서만 채운다. */
    private val _eta = MutableStateFlow<ServerEta?>(null)
    val eta: StateFlow<ServerEta?> = _eta

    /** 가게의 픽업 정책. 주문 방식을 정하는 데 쓴다. */
    var pickupPolicyProvider: () -> String? = { null }

    /**
     * Read at each localize call, so changing it affects only messages produced afterwards.
     */
    var langProvider: () -> String = { "ko" }
    /**
     * ignoreUnknownKeys lets server responses carry extra fields when PaymentSummary and
     * DeliveryEta are decoded. The same instance encodes the pending order JSON.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // 판단 로직은 PendingOrderReconciler, 여기는 IO 어댑터만.
    private val reconciler = PendingOrderReconciler(
        store = object : PendingOrderStore {
            // Each method only forwards to cacheDao; the reconciler decides when a row is deleted
            // or bumped.
            override suspend fun all() = cacheDao.pendingOrders()
            override suspend fun delete(trid: String) = cacheDao.deletePendingOrder(trid)
            override suspend fun bump(trid: String) = cacheDao.bumpPendingAttempts(trid)
        },
        { request -> api.createOrder(request) },
        { serverOrdersByKey() },
        failureOf = ::failureOf,
        log = { msg -> android.util.Log.w("Checkout", msg) },
    )

    /** 최근 서버 주문을 멱등 키로 묶는다. 키가 없는 주문은 뺀다. */
    private suspend fun serverOrdersByKey(): Map<String, ServerOrderRef> =
        api.orders(50).items.mapNotNull { o ->
            o.idempotencyKey?.let { it to ServerOrderRef(o.orderNumber, o.totalAmount) }
        }.toMap()

    /** 결제 어댑터. 밖에서 주입한다. */
    var paymentPort: PaymentPort? = null

    private val _state = MutableStateFlow<CheckoutState>(CheckoutState.Idle)
    val state: StateFlow<CheckoutState> = _state

    /** 대기 중인 주문 수와 재시도 한도를 넘긴 주문 수. 읽지 못하면 null. */
    suspend fun pendingOrderCounts(): PendingOrderCounts? = runCatching {
        // Passes MAX_RETRY_ATTEMPTS so the stranded count uses the same limit as
        // shouldRetryPending. Any DAO exception turns the whole result into null.
        PendingOrderCounts(cacheDao.pendingOrderCount(), cacheDao.strandedOrderCount(MAX_RETRY_ATTEMPTS))
    }.getOrNull()

    /**
     * isOrderCancelled checks only the 50 most recent orders. It gives null when the id is not
     * among them, otherwise whether the status is exactly "cancelled".
     */
    val cancelQueue = PendingCancelQueue(
        store = object : PendingCancelStore {
            override suspend fun save(row: PendingCancel) = cacheDao.savePendingCancel(row)
            override suspend fun all() = cacheDao.pendingCancels()
            override suspend fun delete(trid: String) = cacheDao.deletePendingCancel(trid)
            override suspend fun bump(trid: String) = cacheDao.bumpPendingCancel(trid)
            // Stranding uses the same MAX_RETRY_ATTEMPTS limit as the counts below.
            override suspend fun strand(trid: String) = cacheDao.strandPendingCancel(trid, MAX_RETRY_ATTEMPTS)
            override suspend fun counts(): PendingCancelCounts = PendingCancelCounts(
                pending = cacheDao.pendingCancelCount(),
                stranded = cacheDao.strandedCancelCount(MAX_RETRY_ATTEMPTS),
            )
        },
        submit = { api.completeCancel(it) },
        failureOf = ::failureOf,
        isOrderCancelled = { id -> api.orders(50).items.firstOrNull { it.id == id }?.let { it.status == "cancelled" } },
    )

    suspend fun retryPendingCancels() = cancelQueue.retryAll()
    suspend fun pendingCancelCounts() = cancelQueue.counts()

    /** 매장·품목·수량·단가·옵션 가격으로 만든 미리보기 캐시 키. */
    private fun previewKeyOf(cart: kr.co.selraria.order.feature.cart.CartState): String =
        buildString {
            // The store id comes from the first item only, or an empty string for an empty cart
            // (previewDeliveryFee never passes one).
            append(cart.items.firstOrNull()?.storeId ?: "")
            // Example: store "s1" with product "p1" ×2 at 5000 plus option "o1" at 500 gives
            // "s1|p1x2@5000+o1:500". Any change to quantity, price or options changes the key and
            // forces a new fetch.
            cart.items.forEach { c ->
                append('|').append(c.productId).append('x').append(c.quantity)
                append('@').append(c.unitPrice)
                c.selectedOptions.forEach { o ->
                    append('+').append(o.optionId).append(':').append(o.price)
                }
            }
        }

    fun previewDeliveryFee() {
        val cart = cartStore.state.value
        // Clearing the key on an empty cart means the next non-empty cart always fetches.
        if (cart.items.isEmpty()) { _deliveryFee.value = null; _eta.value = null; lastPreviewKey = null; return }
        val key = previewKeyOf(cart)
        // Skips only when a fee is also present. If the last response had no parsable deliveryFee,
        // the fee stays null and the same cart is fetched again.
        if (key == lastPreviewKey && _deliveryFee.value != null) return
        viewModelScope.launch {
            _deliveryFeeLoading.value = true
            runCatching {
                val storeId = cart.items.first().storeId
                val lines = cart.items.map {
                    CartValidateItem(it.productId, it.quantity, it.unitPrice,
                        it.selectedOptions.map { o -> SelectedOptionInput(o.optionGroupId, o.optionId, o.price) })
                }
                api.previewDeliveryFee(CartValidateRequest(storeId, lines))
            }.onSuccess {
                // Takes the primitive's text and parses it as a Long. A missing field or a
                // non-integer value gives null.
                _deliveryFee.value = it.jsonObject["deliveryFee"]?.jsonPrimitive?.content?.toLongOrNull()
                _eta.value = parseEta(it)
                // The key is stored only after success, so a failed or in-flight fetch never
                // suppresses a retry.
                lastPreviewKey = key
            }.onFailure {
                // 실패하면 캐시와 키를 비워 다음 호출 때 다시 시도한다.
                lastPreviewKey = null
                _deliveryFee.value = null
                _eta.value = null
                android.util.Log.w("NuruPay", "delivery fee preview failed: $it")
            }
            // Runs after either branch, because runCatching has already caught the failure.
            _deliveryFeeLoading.value = false
        }
    }

    fun checkout() {
        val cart = cartStore.state.value
        // An empty cart leaves the state unchanged.
        if (cart.items.isEmpty()) return
        // Without a port the state goes straight to Error and never enters Validating.
        val port = paymentPort ?: run {
            _state.value = CheckoutState.Error(
                localize("kiosk.error.paymentModule", "결제 모듈이 준비되지 않았습니다"),
            )
            return
        }

        viewModelScope.launch {
            // 결제 진행 중 표시. 끝나면 finally 에서 끈다.
            checkoutActive = true
            // 승인 이후의 실패인지 가른다 — 오류 문구가 달라진다.
            var committed = false
            try {
                _state.value = CheckoutState.Validating

                // 전화번호 규칙에 걸리면 결제 전에 멈춘다.
                val form = guestContact.state.value
                // Checked before any network call, so an invalid phone costs neither a server
                // request nor a charge.
                if (GuestPhoneRule.blocksBeforePayment(form.kind, form.phone)) {
                    val err = CheckoutErrors.invalidGuestPhone
                    _state.value = CheckoutState.Error(localize(err.key, err.fallback))
                    return@launch
                }

                // orderMethodFor always returns "delivery", so orderType is always "delivery".
                val orderType = resolveOrderMethod()
                val storeId = cart.items.first().storeId
                // These items let the reconciler compare the current cart with leftover pending
                // orders.
                val items = orderItemsOf(cart)

                // 남아 있는 이전 결제를 서버 주문과 대조한다.
                when (val guard = reconciler.guardBeforePayment(storeId, items)) {
                    is PaymentGuard.AlreadyOrdered -> {
                        // The earlier payment already became a server order, so the cart is
                        // finished without charging again. Missing order details show as "?" and
                        // 0.
                        cartStore.clear()
                        cutlery.reset()
                        _state.value = CheckoutState.Done(
                            guard.order?.orderNumber ?: "?",
                            guard.order?.totalAmount ?: 0L,
                        )
                        return@launch
                    }
                    is PaymentGuard.Unconfirmed -> {
                        val err = CheckoutErrors.previousPaymentUnconfirmed
                        // A leftover payment that cannot be matched to a server order stops this
                        // checkout before any new charge.
                        _state.value = CheckoutState.Error(localize(err.key, err.fallback))
                        return@launch
                    }
                    PaymentGuard.Clear -> Unit
                }

                // 재검증과 총액은 서버가 정한다.
                val lines = cart.items.map { c ->
                    CartValidateItem(c.productId, c.quantity, c.unitPrice,
                        c.selectedOptions.map { o -> SelectedOptionInput(o.optionGroupId, o.optionId, o.price) })
                }
                val consent = guestContact.state.value.consentVersion
                // The charge uses the server's amount and trid from this response, not a locally
                // computed total.
                val validateResp = api.preparePayment(
                    CartValidateRequest(storeId, lines, orderType, consent),
                )
                val amount = validateResp.amount
                if (orderType == "delivery") {
                    // Overwrites the preview ETA, possibly with null, because toServerEta drops
                    // invalid ranges.
                    _eta.value = validateResp.eta?.let { toServerEta(it) }
                }

                _state.value = CheckoutState.Paying
                // 면세 품목 합계를 따로 떼어 부가세를 나눈다.
                val taxFreeLines = cart.items
                    .filter { it.taxType == "tax_free" }
                    .sumOf { it.lineTotal }
                // Example: server amount 15000 with tax_free lines totalling 3000 gives taxable
                // 12000, which goes to VatCalculator together with 3000 tax-free. The tax-free
                // part comes from local lineTotal values while the total comes from the server.
                val taxable = amount - taxFreeLines
                val tax = VatCalculator.breakdown(taxable, taxFreeLines)
                val amt = ApproveRequest(validateResp.trid, amount, tax.vat, tax.supplyAmount, tax.taxFreeAmount)
                // Declined and Failed only set Error and leave committed false; finally still
                // clears checkoutActive.
                when (val result = port.approve(amt)) {
                    is PaymentResult.Declined -> _state.value = CheckoutState.Error(
                        String.format(
                            localize("kiosk.error.declined", "결제가 거절되었습니다 (%s)"),
                            result.status,
                        ),
                        reason = PaymentFailReason.of(result),
                    )
                    is PaymentResult.Failed -> _state.value = CheckoutState.Error(
                        when (result.reason) {
                            "kscat_not_installed" -> localize("kiosk.error.paymentAppMissing", "이 단말에 결제 앱이 설치되어 있지 않습니다. 프런트에 알려주세요.")
                            "terminal_not_configured" -> localize("kiosk.error.terminalNotConfigured", "이 단말의 결제 설정이 끝나지 않았습니다. 프런트에 알려주세요.")
                            "kscat_busy" -> localize(CheckoutErrors.paymentBusy.key, CheckoutErrors.paymentBusy.fallback)
                            "kscat_tampered" -> localize("kiosk.error.paymentAppUntrusted", "결제 앱을 확인할 수 없어 결제를 진행할 수 없습니다. 프런트에 알려주세요.")
                            else -> String.format(localize("kiosk.error.paymentFailed", "결제에 실패했습니다: %s"), result.reason)
                        },
                        reason = PaymentFailReason.of(result),
                    )
                    is PaymentResult.Approved -> {
                        // Set before saving and submitting, so any exception from here on,
                        // including a failed cache write, produces afterApproval texts that tell
                        // the guest not to pay again.
                        committed = true
                        _state.value = CheckoutState.Submitting
                        // The same trid links the approval, the pending row and the order's
                        // vanTrid.
                        val request = buildOrderRequest(cart, validateResp.trid, result, orderType)
                        // 주문 생성 전에 요청을 먼저 저장해 두고, 성공하면 지운다.
                        cacheDao.savePendingOrder(
                            kr.co.selraria.order.core.cache.PendingOrder(
                                trid = validateResp.trid,
                                orderRequestJson = json.encodeToString(CreateOrderRequest.serializer(), request),
                                createdAt = System.currentTimeMillis(),
                                0,
                            ),
                        )
                        // If this throws, the pending row stays in the cache and the reconciler
                        // can resubmit the same request with the same idempotencyKey.
                        val resp = api.createOrder(request)
                        val orderNumber = resp.jsonObject["orderNumber"]?.jsonPrimitive?.content ?: "?"
                        // Deleted only after createOrder returns. If the delete itself throws, the
                        // catch shows an afterApproval error even though the order exists.
                        cacheDao.deletePendingOrder(validateResp.trid)
                        // 주문이 끝난 장바구니 항목을 기록한다.
                        cartStore.state.value.items.forEach { c ->
                            tracker.record(ActivityEventType.CART_CHECKOUT, c.storeId, c.productId, c.quantity)
                        }
                        // Tracking runs first because it reads items from the live store, which
                        // this call empties.
                        cartStore.clear()
                        cutlery.reset()
                        _state.value = CheckoutState.Done(
                            orderNumber = orderNumber,
                            paidAmount = amount,
                            // 서버가 결제 요약을 주지 않았거나 읽지 못하면 null.
                            paymentSummary = runCatching {
                                resp.jsonObject["paymentSummary"]?.let { json.decodeFromJsonElement(PaymentSummary.serializer(), it) }
                            }.getOrNull(),
                        )
                    }
                }
            } catch (e: Throwable) {
                // 승인 전후에 따라 다른 오류 문구를 고른다.
                android.util.Log.w("Checkout", "결제·주문 처리 실패", e)
                // Null when the throwable is not an HTTP error or its body is not a JSON object.
                // The code and paymentStatus then become null.
                val server = serverErrorOf(e)
                // `committed` picks the text set. For example, a 422 with no code before approval
                // gives cartValidation, but after approval it gives approvedNotSubmitted.
                val msg = when {
                    committed -> CheckoutErrors.afterApproval(
                        status = httpStatusOf(e),
                        code = server?.code,
                        paymentStatus = server?.paymentStatus,
                    )
                    else -> CheckoutErrors.of(
                        status = httpStatusOf(e),
                        code = server?.code,
                        paymentStatus = server?.paymentStatus,
                    )
                }
                // This Error carries no reason, unlike the Declined and Failed branches.
                _state.value = CheckoutState.Error(localize(msg.key, msg.fallback))
            } finally {
                // Also runs on the early return@launch paths, so the flag never stays true after a
                // finished checkout.
                checkoutActive = false
            }
        }
    }

    /**
     * The same line mapping as the CartValidateItem lists in checkout and previewDeliveryFee, with
     * an OrderItemInput target.
     */
    private fun orderItemsOf(cart: CartState): List<OrderItemInput> =
        cart.items.map { c ->
            OrderItemInput(c.productId, c.quantity, c.unitPrice,
                c.selectedOptions.map { o -> SelectedOptionInput(o.optionGroupId, o.optionId, o.price) })
        }

    /** 결제 진행 중에는 남은 주문을 재시도하지 않는다. */
    suspend fun retryPendingOrders() {
        // checkoutActive lives in the companion, so a checkout in any instance blocks this retry.
        if (checkoutActive) return
        reconciler.retryAll()
    }

    companion object {
        /**
         * Shared limit for shouldRetryPending, the stranded order count, and stranding and
         * counting pending cancels.
         */
        const val MAX_RETRY_ATTEMPTS = 20

        /** 결제 진행 중 여부. 값을 바꾸면 checkoutActiveFlow 에도 반영된다. */
        @Volatile var checkoutActive = false
            /**
             * Only this class can write the flag. The setter mirrors each write into the flow, so
             * collectors see every change. The initial false is assigned to the backing field
             * directly.
             */
            private set(value) {
                field = value
                _checkoutActiveFlow.value = value
            }

        private val _checkoutActiveFlow = MutableStateFlow(false)

        val checkoutActiveFlow: StateFlow<Boolean> = _checkoutActiveFlow

        /** 시도 횟수가 한도 미만이면 다시 시도한다. */
        internal fun shouldRetryPending(attempts: Int) = attempts < MAX_RETRY_ATTEMPTS
    }

    /** 상태를 대기(Idle)로 되돌린다. */
    fun reset() { _state.value = CheckoutState.Idle }

    private fun buildOrderRequest(
        cart: kr.co.selraria.order.feature.cart.CartState,
        trid: String,
        approved: PaymentResult.Approved,
        method: String,
    ): CreateOrderRequest {
        val storeId = cart.items.first().storeId
        // A new random key is made for each request. Because the request is built once per
        // approval and saved in the pending row, retries of that row reuse the key, and
        // serverOrdersByKey can match it.
        val tabId = "tab-" + UUID.randomUUID().toString()
        val items = orderItemsOf(cart)
        // 승인 요청·응답 원문을 base64 로 담는다.
        val rawReq = Base64.encodeToString(approved.rawRequest, Base64.NO_WRAP)
        val rawResp = Base64.encodeToString(approved.rawResponse, Base64.NO_WRAP)
        return CreateOrderRequest(
            storeId = storeId, orderMethod = method, idempotencyKey = tabId,
            items = items, vanTrid = trid, vanRawRequest = rawReq, vanRawResponse = rawResp,
            // 전화번호가 비어 있으면 보내지 않는다.
            guestPhone = guestContact.state.value.phone.takeIf { it.isNotBlank() },
            guestPhoneKind = guestContact.state.value.kind.wire,
            privacyConsentVersion = guestContact.state.value.consentVersion,
            cutleryRequested = cutlery.wireValue(cart.storeIds),
        )
    }

    private fun resolveOrderMethod(): String =
        orderMethodFor(
            pickupPolicyProvider(),
        )

    /** 응답의 eta 를 읽는다. delivery 주문에서만 의미가 있다. */
    private fun parseEta(resp: JsonElement): ServerEta? {
        // Returns null for any method other than delivery. Since resolveOrderMethod always gives
        // "delivery", this check currently passes.
        if (resolveOrderMethod() != "delivery") return null
        val el = resp.jsonObject["eta"] ?: return null
        val parsed = runCatching {
            json.decodeFromJsonElement(kr.co.selraria.order.core.network.DeliveryEta.serializer(), el)
        }
        // A malformed eta is logged and treated as absent rather than failing the preview.
        parsed.exceptionOrNull()?.let { android.util.Log.w("NuruPay", "eta parse failed: $it") }
        return parsed.getOrNull()?.let(::toServerEta)
    }

    private fun toServerEta(e: kr.co.selraria.order.core.network.DeliveryEta): ServerEta? =
        if (e.fromMinutes > 0 && e.toMinutes >= e.fromMinutes)
            ServerEta(e.fromMinutes, e.toMinutes, e.prepKnown) else null

    /** 던진 것에서 HTTP 상태와 서버 오류 코드만 뽑는다. */
    private fun failureOf(e: Throwable) = SubmitFailure(httpStatusOf(e), serverErrorOf(e)?.code)

    /**
     * Null for throwables that are not Retrofit HttpExceptions, such as I/O failures.
     */
    private fun httpStatusOf(e: Throwable): Int? = (e as? HttpException)?.code()

    /** 오류 본문에서 error·paymentStatus 를 읽는다. 읽지 못하면 null. */
    private data class ServerError(val code: String?, val paymentStatus: String?)
    private fun serverErrorOf(e: Throwable): ServerError? {
        // Only an HTTP error response with an error body is parsed.
        val errBody = (e as? retrofit2.HttpException)?.response()?.errorBody() ?: return null
        return runCatching {
            // A body that is not JSON, or is not a JSON object, makes runCatching return null.
            val o = json.parseToJsonElement(errBody.string()).jsonObject
            // A missing field, a non-primitive value or a JSON null all read as null.
            fun s(name: String) = (o[name] as? JsonPrimitive)?.contentOrNull
            ServerError(code = s("error"), paymentStatus = s("paymentStatus"))
        }.getOrNull()
    }
}
