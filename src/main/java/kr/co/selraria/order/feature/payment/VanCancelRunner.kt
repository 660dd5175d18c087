package kr.co.selraria.order.feature.payment

import java.util.Base64

import kr.co.selraria.order.core.network.CancelCompleteRequest
import kr.co.selraria.order.core.network.CancelPrepareRequest
import kr.co.selraria.order.core.network.CancelPrepareResponse
import kr.co.selraria.order.core.network.KioskApi

import retrofit2.HttpException

// VAN 취소 흐름 — 서버에서 취소 준비 → 단말 취소 → 결과 장부 기장.
// 카드 취소가 승인되면 기장은 PendingCancelQueue 로 제출한다.
class VanCancelRunner(
    private val prepareCancel: suspend (CancelPrepareRequest) -> CancelPrepareResponse,
    private val completeCancel: suspend (CancelCompleteRequest) -> Unit,
    private val queue: PendingCancelQueue,
    // 결제 어댑터를 호출 시점에 조회 — 없으면 취소를 시작하지 않는다.
    private val paymentPort: () -> PaymentPort?,
    private val describe: (Throwable) -> String? = { it.message },
) {
    // For HTTP errors the description is the response error body, falling back to the exception
    // message.
    constructor(api: KioskApi, queue: PendingCancelQueue, paymentPort: () -> PaymentPort?) : this(
        prepareCancel = { api.prepareCancel(it) },
        completeCancel = { api.completeCancel(it) },
        queue = queue,
        paymentPort = paymentPort,
        describe = { e -> (e as? HttpException)?.response()?.errorBody()?.string() ?: e.message },
    )

    // raw 패킷 바이트 → base64.
    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    // Returns true only when the ledger submit is Done. Every other outcome throws.
    suspend fun run(orderId: String): Boolean {
        // Checked before prepareCancel, so a missing adapter throws without any server call.
        val port = paymentPort() ?: error("payment_port_missing")

        // 1) 취소 준비 — 원거래 정보(trid/금액/승인번호/승인일/비밀번호) 조회.
        val p = prepareCancel(CancelPrepareRequest(orderId))

        // 2) VAN 취소 — 원거래 금액 전액을 면세 0 으로 VAT 분해.
        val b = VatCalculator.breakdown(p.amount, 0L)
        // The full original amount is split. For example, 11000 gives vat 1000 and supply 10000.
        val req = CancelRequest(
            p.trid,
            p.amount,
            b.vat,
            b.supplyAmount,
            b.taxFreeAmount,
            p.orgApprovalNo,
            p.orgApprovalDate,
            p.cancelPassword,
        )
        val result = port.cancel(req)

        // 3) 결과 기장 — 승인이면 취소 큐로 제출, 거절이면 거절 결과를 바로 기장한다.
        return when (result) {
            is PaymentResult.Approved -> {
                // 카드 취소는 이미 완료 — 장부 기장은 PendingCancelQueue 에 맡긴다.
                val body = CancelCompleteRequest(
                    orderId,
                    p.trid,
                    b64(result.rawRequest),
                    b64(result.rawResponse),
                    "관리자 취소",
                )
                // The card is already cancelled here, so RetryLater and Stranded still throw but
                // with distinct messages.
                when (val s = queue.submitNew(body)) {
                    CancelSubmit.Done -> true
                    is CancelSubmit.RetryLater ->
                        error("card_cancelled_ledger_pending(재제출 대기) ${s.reason}")
                    is CancelSubmit.Stranded ->
                        error("card_cancelled_ledger_rejected(운영 확인 필요) ${s.reason}")
                }
            }
            is PaymentResult.Declined -> {
                // VAN 거절 — 거절 결과도 기장하고, 기장 실패 사유는 메시지에 붙인다.
                val body = runCatching {
                    // A failure to record the decline is not thrown. Its description is appended
                    // to the declined error instead.
                    completeCancel(
                        CancelCompleteRequest(
                            orderId,
                            p.trid,
                            b64(result.rawRequest),
                            b64(result.rawResponse ?: ByteArray(0)),
                            "관리자 취소",
                        ),
                    )
                }.fold({ null }, { describe(it) })
                error("cancel_declined_${result.status} $body")
            }
            is PaymentResult.Failed -> error("cancel_failed_${result.reason}")
        }
    }
}
