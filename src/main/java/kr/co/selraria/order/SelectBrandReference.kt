/*
 * Adapts RoomOrderViewModel.selectBrand into a plain (String) -> Unit function value.
 */
package kr.co.selraria.order

internal class SelectBrandReference(private val receiver: RoomOrderViewModel) : (String) -> Unit {
    override fun invoke(brand: String) {
        receiver.selectBrand(brand)
    }
}
