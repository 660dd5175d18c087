/*
 * Forwards an inquiry's name and body to the view model and returns its Boolean result.
 */
package kr.co.selraria.order

/** 문의 등록 위임. */
internal class SubmitInquiryAction(
    private val vm: RoomOrderViewModel,
) {
    suspend operator fun invoke(name: String, body: String): Boolean =
        vm.submitInquiry(name, body)
}
