package kr.co.selraria.order

import kr.co.selraria.order.core.network.RoomInquiry
import kr.co.selraria.order.core.notify.InquiryAnswerPolicy

// 미확인 답변 개수 계산 — 판정은 `core/notify/InquiryAnswerPolicy`에 위임.
suspend fun unreadAnswersCount(
    inquiries: List<RoomInquiry>,
    acknowledgedIds: Set<String>,
): Int = InquiryAnswerPolicy.unreadCount(inquiries, acknowledgedIds)
