/*
 * Stands in for the terminal-backed payment port: every approve or cancel returns Approved without
 * launching any activity, pairing the real request telegram built by KscatTelegram with
 * MockTelegram.approveResponse for the same terminalId and trid.
 */
package kr.co.selraria.order.feature.payment

/**
 * 단말 없이 쓰는 [PaymentPort] 구현 — 승인 / 취소 모두 항상 승인을 반환한다.
 *
 *  - 승인  : [PaymentResult.Approved]
 *  - 취소  : [PaymentResult.Approved] (무조건 취소 승인)
 */
class MockPaymentAdapter(
    private val terminalId: String,
) : PaymentPort {

    /**
     * No terminal or gate checks run here, but buildApproveRequest's require still throws
     * IllegalArgumentException when trid is not exactly 12 characters.
     */
    override suspend fun approve(request: ApproveRequest): PaymentResult =
        PaymentResult.Approved(
            rawRequest = KscatTelegram.buildApproveRequest(
                terminalId = terminalId,
                trid = request.trid,
                totalAmount = request.totalAmount,
                vat = request.vat,
                supplyAmount = request.supplyAmount,
                taxFreeAmount = request.taxFreeAmount,
            ),
            rawResponse = MockTelegram.approveResponse(terminalId, request.trid),
        )

    /**
     * The password is not passed, so the cancel telegram gets sixteen '0' characters in that
     * field; orgApprovalDate must be 6 characters or buildCancelRequest throws.
     */
    override suspend fun cancel(request: CancelRequest): PaymentResult =
        // 취소도 무조건 승인. 요청 전문은 취소 요청 전문으로 생성.
        PaymentResult.Approved(
            rawRequest = KscatTelegram.buildCancelRequest(
                terminalId = terminalId,
                trid = request.trid,
                totalAmount = request.totalAmount,
                vat = request.vat,
                supplyAmount = request.supplyAmount,
                orgApprovalNo = request.orgApprovalNo,
                orgApprovalDate = request.orgApprovalDate,
                taxFreeAmount = request.taxFreeAmount,
            ),
            rawResponse = MockTelegram.approveResponse(terminalId, request.trid),
        )
}
