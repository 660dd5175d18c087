/*
 * Exposes NoticeRefreshGate.canFetch as a plain no-argument Boolean function.
 */
package kr.co.selraria.order

import kr.co.selraria.order.core.notice.NoticeRefreshGate

private class RoomOrderViewModelNoticeCheck(
    private val gate: NoticeRefreshGate,
) : () -> Boolean {
    override fun invoke(): Boolean = gate.canFetch()
}
