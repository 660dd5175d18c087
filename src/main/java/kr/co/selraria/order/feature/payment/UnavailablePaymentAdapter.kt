/*
 * Implements PaymentPort as a stand-by that makes every approve and cancel call fail at once with
 * the same fixed reason.
 */
package kr.co.selraria.order.feature.payment

class UnavailablePaymentAdapter : PaymentPort {
    override suspend fun approve(request: ApproveRequest): PaymentResult =
        PaymentResult.Failed(KSCAT_NOT_INSTALLED)

    /**
     * VanCancelRunner reports this result as the error cancel_failed_kscat_not_installed.
     */
    override suspend fun cancel(request: CancelRequest): PaymentResult =
        PaymentResult.Failed(KSCAT_NOT_INSTALLED)

    companion object {
        // KSCAT(카드 단말기 앱)가 설치되지 않은 상태의 실패 사유.
        const val KSCAT_NOT_INSTALLED = "kscat_not_installed"
    }
}
