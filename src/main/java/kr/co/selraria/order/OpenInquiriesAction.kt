/*
 * Wraps the view model's combined step that opens inquiries and marks them read in a callable
 * suspend action.
 */
package kr.co.selraria.order

import kotlinx.coroutines.CoroutineScope

/** 문의 열기 + 답변 읽음 처리. */
internal class OpenInquiriesAction(
    private val vm: RoomOrderViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.openInquiriesAndMarkRead()
    }
}
