package kr.co.selraria.order

/** RoomOrderViewModel.selectBrand 에 대한 함수 참조. */
internal class SelectBrandFunction(private val viewModel: RoomOrderViewModel) : (String) -> Unit {
    /**
     * Calls selectBrand on the held view model with the brand id unchanged.
     */
    override fun invoke(brandId: String) = viewModel.selectBrand(brandId)
}
