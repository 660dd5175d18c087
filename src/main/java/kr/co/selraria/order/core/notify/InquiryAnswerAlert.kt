package kr.co.selraria.order.core.notify

/**
 * 표시할 문의 답변 알림. [inquiryId] 의 답변 [answerBody] 와 아직 확인하지 않은 답변 수
 * [unreadCount]. 수·대상만 바뀐 갱신은 `copy` 로 [seq] 를 유지한다.
 */
data class InquiryAnswerAlert(
    val inquiryId: String,
    val answerBody: String,
    val unreadCount: Int,
    val seq: Long,
)
