package kr.co.selraria.order.feature.inquiry

/**
 * A previously answered inquiry shown in the answered section. [body] is the user's inquiry text,
 * [answer] the reply, and [createdAt] the creation timestamp (empty when unknown), which orders the
 * history.
 */
data class AnsweredInquiry(
    val id: String,
    val body: String,
    val answer: String,
    val createdAt: String = "",
)
