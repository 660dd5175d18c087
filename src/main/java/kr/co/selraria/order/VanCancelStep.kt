/*
 * Runs one VAN cancellation through a new VanCancelRunner wired to the API and the checkout cancel
 * queue.
 */
package kr.co.selraria.order

import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.payment.PaymentPort
import kr.co.selraria.order.feature.payment.VanCancelRunner

/**
 * VAN 취소 한 건을 [VanCancelRunner] 로 실행한다.
 */
internal class VanCancelStep(
    private val vm: RoomOrderViewModel,
    private val checkoutVm: CheckoutViewModel,
    private val paymentPort: PaymentPort,
) {
    /**
     * The port is passed as a lambda that always returns this fixed instance, and the runner's
     * result is returned unchanged.
     */
    suspend operator fun invoke(acceptantMd: String): Boolean =
        VanCancelRunner(
            api = vm.api,
            queue = checkoutVm.cancelQueue,
            paymentPort = { paymentPort },
        ).run(acceptantMd)
}
