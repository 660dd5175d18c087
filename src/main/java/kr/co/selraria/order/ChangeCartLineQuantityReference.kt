/*
 * Adapts RoomOrderViewModel.changeCartLineQuantity into a plain (lineId, quantity) function value.
 */
package kr.co.selraria.order

private class ChangeCartLineQuantityReference(private val receiver: RoomOrderViewModel) :
    (String, Int) -> Unit {
    override fun invoke(lineId: String, quantity: Int) {
        receiver.changeCartLineQuantity(lineId, quantity)
    }
}
