/*
 * Holds one amount split into VAT, supply and tax-free parts.
 */
package kr.co.selraria.order.feature.payment

data class VatBreakdown(val vat: Long, val supplyAmount: Long, val taxFreeAmount: Long) {
    /**
     * For example, 100 + 1000 + 0 gives 1100.
     */
    val totalAmount: Long get() = supplyAmount + vat + taxFreeAmount
}
