/*
 * Wraps the view model's step that marks visible answers as read in a callable suspend action.
 */
package kr.co.selraria.order

import kotlinx.coroutines.CoroutineScope

/** 보이는 답변 읽음 처리. */
internal class MarkVisibleAnswersAction(
    private val vm: RoomOrderViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.markVisibleAnswersRead()
    }
}
