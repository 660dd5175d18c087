/*
 * Adapts changeCartLineQuantity to a (String, Int) -> Unit, forwarding line id and quantity
 * unchanged.
 */
package kr.co.selraria.order

/** RoomOrderViewModel.changeCartLineQuantity 에 대한 함수 참조. */
internal class ChangeCartLineQuantityFunction(private val viewModel: RoomOrderViewModel) :
    (String, Int) -> Unit {
    override fun invoke(lineId: String, quantity: Int) = viewModel.changeCartLineQuantity(lineId, quantity)
}
