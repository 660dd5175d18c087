package kr.co.selraria.order.core.notify

import kr.co.selraria.order.core.network.RoomInquiry

/**
 * 문의 답변의 읽음·알림 판정 규칙(순수 함수).
 *
 * - 서버 읽음: [RoomInquiry.answerRead]
 * - 로컬 읽음: 서버 확인 전에 키오스크에서 읽은 id 집합([InquiryAlertCenter.locallyRead])
 * - 알림 완료: 이미 차임을 울린 답변 id 집합
 */
object InquiryAnswerPolicy {

    /** 답변이 달린 문의인지 — 답변 본문이 비어 있지 않아야 한다. */
    fun hasAnswer(i: RoomInquiry): Boolean = !i.answerBody.isNullOrBlank()

    /** 서버가 아직 읽지 않았다고 보고, [read](로컬 읽음)에도 없는 답변인지. */
    fun isUnreadAnswer(i: RoomInquiry, read: Set<String> = emptySet()): Boolean =
        hasAnswer(i) && !i.answerRead && i.id !in read

    /** 아직 확인하지 않은 답변 수. */
    fun unreadCount(list: List<RoomInquiry>, read: Set<String>): Int =
        list.count { isUnreadAnswer(it, read) }

    /**
     * 다음 로컬 읽음 집합 — 목록에 남아 있고 서버가 아직 읽음으로 확인하지 않은 id 만 남긴다.
     * 서버가 확인했거나 목록에서 빠진 id 는 더 들고 있을 필요가 없다.
     */
    fun nextLocallyRead(list: List<RoomInquiry>, read: Set<String>): Set<String> {
        // An empty set is returned as is, without scanning the list.
        if (read.isEmpty()) return read
        // Ids the server still reports unread, including inquiries that have no answer yet.
        val pendingOnServer = list.filter { !it.answerRead }.map { it.id }.toSet()
        // LinkedHashSet keeps the order of read. Ids the server now marks read, or that left the
        // list, are dropped.
        return read.filterTo(LinkedHashSet()) { it in pendingOnServer }
    }

    /** 새로 알릴 답변 — 미확인이면서 아직 알리지 않은 것. 목록 순서를 따른다. */
    fun newlyAnswered(
        list: List<RoomInquiry>,
        alerted: Set<String>,
        read: Set<String>,
    ): List<RoomInquiry> = list.filter { isUnreadAnswer(it, read) && it.id !in alerted }

    /**
     * 다음 알림 완료 집합 — 목록에 남아 있는 알림 완료 id 에 이번에 알린 [fresh] 를 더한다.
     * 목록에서 빠진 id 는 버려 집합이 끝없이 자라지 않게 한다.
     */
    fun nextAlerted(
        list: List<RoomInquiry>,
        alerted: Set<String>,
        fresh: List<RoomInquiry>,
    ): Set<String> {
        // Example: alerted {a, b}, list [a, c], fresh [c] → {a, c}.
        val present = list.map { it.id }.toSet()
        return alerted.filterTo(LinkedHashSet()) { it in present } + fresh.map { it.id }
    }

    /** 로컬에서는 읽었지만 서버가 아직 미확인으로 보는 답변 id — 읽음 요청을 다시 보낸다. */
    fun idsToResend(list: List<RoomInquiry>, locallyRead: Set<String>): Collection<String> =
        list.filter { it.id in locallyRead && isUnreadAnswer(it) }.map { it.id }

    /** 읽음으로 보낼 답변 id — 서버가 아직 미확인으로 보는 답변 전부. */
    fun idsToMarkRead(list: List<RoomInquiry>): Collection<String> =
        list.filter { isUnreadAnswer(it) }.map { it.id }

    /** 답변 영역이 막 보이기 시작했고(숨김 → 표시) 문의 창이 떠 있으면 읽음 처리한다. */
    fun markOnAnswersShownChange(wasShown: Boolean, shown: Boolean, windowVisible: Boolean): Boolean =
        !wasShown && shown && windowVisible

    /** 창에서의 읽음 처리는 문의 창이 떠 있고 답변 영역이 보일 때만. */
    fun markFromWindow(windowVisible: Boolean, answersShown: Boolean): Boolean =
        windowVisible && answersShown
}
