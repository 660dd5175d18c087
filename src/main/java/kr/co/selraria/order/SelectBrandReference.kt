package kr.co.selraria.order

/**
 * Forwards brand selection; does not override equals, so instances compare unequal.
 */
private class SelectBrandReference(private val receiver: RoomOrderViewModel) : (String) -> Unit {
    override fun invoke(brand: String) {
        receiver.selectBrand(brand)
    }
}
