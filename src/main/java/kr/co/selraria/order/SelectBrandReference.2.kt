package kr.co.selraria.order

/**
 * Passes a brand id straight to receiver.selectBrand.
 */
internal class SelectBrandReference(
    private val receiver: RoomOrderViewModel,
) : (String) -> Unit {
    override fun invoke(brandId: String) {
        receiver.selectBrand(brandId)
    }
}
