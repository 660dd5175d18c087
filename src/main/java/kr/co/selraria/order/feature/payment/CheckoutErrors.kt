/*
 * Turns checkout failures into a localization key plus Korean fallback text. `of` looks at the
 * server's paymentStatus first, then the server error code, then the HTTP status. Because byStatus
 * has a default branch, it always returns a text. `afterApproval` is for failures after a card
 * approval: it looks at paymentStatus and the amount-mismatch code, and otherwise says the payment
 * was approved but the order was not confirmed. Texts reached from more than one path are kept as
 * properties, so each branch returns the same instance.
 */
package kr.co.selraria.order.feature.payment

object CheckoutErrors {
    /** 앞서 진행한 결제가 아직 확인되지 않은 경우 — 재결제를 막는다. */
    val previousPaymentUnconfirmed = CheckoutErrorText(
        key = "kiosk.error.previousPaymentUnconfirmed",
        fallback = "앞서 결제하신 주문을 확인하고 있습니다. 다시 결제하지 마시고 프런트에 알려주세요"
    )

    /** 게스트 연락처 형식이 올바르지 않은 경우. */
    val invalidGuestPhone = CheckoutErrorText(
        key = "kiosk.error.invalidGuestPhone",
        fallback = "연락처 형식이 올바르지 않습니다. 해외 번호는 +국가번호와 함께 다시 입력해 주세요"
    )

    /** 결제 단말이 다른 작업 중인 경우 — 재시도 안내. */
    val paymentBusy = CheckoutErrorText(
        key = "kiosk.error.paymentBusy",
        fallback = "결제 단말이 다른 작업 중입니다. 잠시 후 다시 시도해 주세요"
    )

    /** 426 응답 — 앱 업데이트가 필요해 주문을 받을 수 없다. */
    val appUpgradeRequired = CheckoutErrorText(
        key = "kiosk.error.appUpgradeRequired",
        fallback = "앱 업데이트가 필요해 주문을 받을 수 없습니다. 자동으로 갱신됩니다 — 계속 이 화면이면 프런트에 알려주세요"
    )

    /**
     * Reached only through byPaymentStatus, when paymentStatus is "captured_needs_refund" in any
     * letter case.
     */
    private val capturedNoOrder = CheckoutErrorText(
        key = "kiosk.error.amountMismatchApproved",
        fallback = "결제가 승인된 채 주문이 만들어지지 않았습니다. 다시 결제하지 마시고 프런트나 고객센터에 문의해 주세요"
    )

    /**
     * Shared by paymentStatus "unverified", by amount mismatches whose paymentStatus is unknown,
     * and by afterApproval's van_amount_mismatch branch.
     */
    private val paymentUnverified = CheckoutErrorText(
        key = "kiosk.error.paymentUnverified",
        fallback = "결제 승인 여부를 확인하지 못했습니다. 다시 결제하지 마시고 프런트에 알려주세요"
    )

    /** 서버가 준 paymentStatus 로 고객 문구를 고른다. 알 수 없는 값이면 null. */
    private fun byPaymentStatus(paymentStatus: String?): CheckoutErrorText? =
        when (paymentStatus?.lowercase()) {
            "captured_needs_refund" -> capturedNoOrder
            "declined" -> CheckoutErrorText(
                key = "kiosk.error.cardDeclined",
                fallback = "카드사가 결제를 거절했습니다. 결제되지 않았으니 다른 카드로 다시 시도해 주세요"
            )
            "unverified" -> paymentUnverified
            else -> null
        }

    /** 금액 불일치 — paymentStatus 로 알 수 없으면 결제 미확인 문구로 접는다. */
    private fun amountMismatch(paymentStatus: String?): CheckoutErrorText =
        byPaymentStatus(paymentStatus) ?: paymentUnverified

    /**
     * 승인 뒤 주문 접수를 확인하지 못한 경우의 문구. 금액 불일치는 결제 미확인으로,
     * 나머지는 승인됐지만 접수를 확인하지 못했다고 안내한다.
     */
    fun afterApproval(status: Int?, code: String?, paymentStatus: String? = null): CheckoutErrorText =
        byPaymentStatus(paymentStatus) ?: when (code?.lowercase()) {
            "van_amount_mismatch" -> paymentUnverified
            else -> CheckoutErrorText(
                key = "kiosk.error.approvedNotSubmitted",
                fallback = "결제는 승인되었지만 주문 접수를 확인하지 못했습니다. 다시 결제하지 마시고 프런트에 알려주세요"
            )
        }

    /**
     * The order of lookups decides ties. For example, a 409 with code "soldout" and no
     * paymentStatus gives soldOut, not orderConflict. Code "van_amount_mismatch" with
     * paymentStatus "declined" gives cardDeclined, because byPaymentStatus runs first. Lowercasing
     * the code here makes byCode match in any case.
     */
    fun of(status: Int?, code: String?, paymentStatus: String? = null): CheckoutErrorText =
        byPaymentStatus(paymentStatus)
            ?: byCode(code?.lowercase(), paymentStatus)
            ?: byStatus(status)

    /**
     * Returns null for a null or unlisted code so `of` falls through to the HTTP status. When
     * called from `of`, byPaymentStatus has already returned null for this paymentStatus, so
     * van_amount_mismatch always ends at paymentUnverified.
     */
    private fun byCode(code: String?, paymentStatus: String?): CheckoutErrorText? =
        when (code) {
            "product_not_found", "option_not_found" -> CheckoutErrorText(
                key = "kiosk.error.itemUnavailable",
                fallback = "지금은 판매하지 않는 상품이 담겨 있습니다. 장바구니를 비우고 다시 담아 주세요"
            )
            "soldout" -> CheckoutErrorText(
                key = "kiosk.error.soldOut",
                fallback = "품절된 상품이 담겨 있습니다. 장바구니를 확인해 주세요"
            )
            "insufficient_stock" -> CheckoutErrorText(
                key = "kiosk.error.insufficientStock",
                fallback = "재고가 부족한 상품이 있습니다. 수량을 줄여 주세요"
            )
            "privacy_consent_required" -> CheckoutErrorText(
                key = "kiosk.error.consentRequired",
                fallback = "개인정보 수집·이용 동의가 필요합니다"
            )
            "site_not_found", "no_dispatch_target",
            "zone_or_policy_not_configured", "commission_rate_not_configured" -> CheckoutErrorText(
                key = "kiosk.error.deliveryUnavailable",
                fallback = "지금은 이 객실로 배달할 수 없습니다. 프런트에 알려주세요"
            )
            "store_closed" -> CheckoutErrorText(
                key = "kiosk.error.storeClosed",
                fallback = "입점사가 아직 영업을 시작하지 않았습니다. 잠시 후 다시 시도해 주세요"
            )
            "price_mismatch" -> CheckoutErrorText(
                key = "kiosk.error.priceChanged",
                fallback = "가격이 변경되었습니다. 장바구니를 확인해 주세요"
            )
            "invalid_bundle_composition", "store_mismatch" -> CheckoutErrorText(
                key = "kiosk.error.bundleNotAllowed",
                fallback = "함께 배달할 수 없는 조합입니다. 판매처를 나눠 주문해 주세요"
            )
            "van_amount_mismatch" -> amountMismatch(paymentStatus)
            "invalid_guest_phone" -> invalidGuestPhone
            else -> null
        }

    /**
     * The last resort, so it never returns null. Any unlisted status, including null from a
     * throwable that is not an HTTP error, gets the generic orderFailed text.
     */
    private fun byStatus(status: Int?): CheckoutErrorText = when (status) {
        409 -> CheckoutErrorText(
            key = "kiosk.error.orderConflict",
            fallback = "지금은 주문을 받을 수 없는 상태입니다. 잠시 후 다시 시도해 주세요"
        )
        402 -> CheckoutErrorText(
            key = "kiosk.error.paymentRejected",
            fallback = "결제를 마치지 못했습니다. 프런트에 알려주세요"
        )
        // Reuses the public appUpgradeRequired instance rather than building a new text.
        426 -> appUpgradeRequired
        422 -> CheckoutErrorText(
            key = "kiosk.error.cartValidation",
            fallback = "장바구니를 다시 확인해 주세요"
        )
        else -> CheckoutErrorText(
            key = "kiosk.error.orderFailed",
            fallback = "주문 처리 중 오류가 발생했습니다"
        )
    }
}
