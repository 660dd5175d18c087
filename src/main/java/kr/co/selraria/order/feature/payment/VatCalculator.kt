package kr.co.selraria.order.feature.payment

// 부가세 분해 계산.
object VatCalculator {
    // taxable 은 부가세 포함 과세 총액. vat = taxable * 10 / 110 (나머지 버림), 공급가액 = taxable - vat.
    fun breakdown(taxableAmount: Long, taxFreeAmount: Long = 0L): VatBreakdown {
        // Negative amounts throw IllegalArgumentException.
        require(taxableAmount >= 0 && taxFreeAmount >= 0)
        // For example, 10999 gives vat 999 (rounded down) and supply 10000.
        val vat = taxableAmount * 10 / 110
        return VatBreakdown(vat = vat, supplyAmount = taxableAmount - vat, taxFreeAmount = taxFreeAmount)
    }
}
