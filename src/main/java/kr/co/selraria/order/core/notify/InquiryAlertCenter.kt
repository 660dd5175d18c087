package kr.co.selraria.order.core.notify

import android.content.Context
import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.co.selraria.order.core.network.RoomInquiry

/** 문의 답변 알림 센터 — 새 답변이 오면 알림을 갱신하고 차임을 울린다.
 *  로컬 읽음·알림 완료 ID 는 SharedPreferences 에 남긴다. */
object InquiryAlertCenter {
    private const val KEY_ALERTED = "alerted_ids"
    private const val KEY_READ = "read_ids"
    private const val PREFS = "selraria_inquiry_alert"

    private var appContext: Context? = null

    @Volatile
    internal var chimeCountForTest: Int = 0
        private set

    private var readLoaded: Boolean = false

    private val _current = MutableStateFlow<InquiryAnswerAlert?>(null)
    val current: StateFlow<InquiryAnswerAlert?> = _current.asStateFlow()

    private val seq = AtomicLong(0)

    // 저장소를 쓸 수 없을 때의 알림 완료 ID.
    private var memoryAlerted: Set<String> = emptySet()

    private val _locallyRead = MutableStateFlow<Set<String>>(emptySet())
    val locallyRead: StateFlow<Set<String>> = _locallyRead.asStateFlow()

    /** 저장된 로컬 읽음 ID 를 메모리 값에 합친다. */
    fun init(context: Context) {
        appContext = context.applicationContext
        // Stored IDs are merged with the current set, so IDs marked read before init are not lost.
        val stored = runCatching {
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.getStringSet(KEY_READ, emptySet())
                ?.toSet()
        }.getOrNull()
        if (stored != null) {
            _locallyRead.value = stored + _locallyRead.value
        }
        readLoaded = true
    }

    /**
     * Memory is updated first, so reads still see the new set if the prefs write fails.
     */
    private fun saveRead(ids: Set<String>) {
        _locallyRead.value = ids
        runCatching {
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()
                ?.putStringSet(KEY_READ, HashSet(ids))
                ?.apply()
        }
    }

    /** [ids] 를 로컬 읽음에 더하고, 표시 중인 알림이 그중 하나면 해제한다. */
    fun markReadLocally(ids: Collection<String>) {
        if (ids.isEmpty()) return
        runCatching {
            // Failures are swallowed. The set is saved before the alert is checked, so a read mark
            // survives even if clearing fails.
            saveRead(_locallyRead.value + ids)
            _current.value?.let {
                if (ids.contains(it.inquiryId)) _current.value = null
            }
        }
    }

    private fun loadAlerted(): Set<String> {
        val stored = runCatching {
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.getStringSet(KEY_ALERTED, emptySet())
                ?.toSet()
        }.getOrNull()
        // Falls back to the in-memory set only when prefs cannot be read, either with no context
        // or when an exception is thrown.
        return stored ?: memoryAlerted
    }

    private fun saveAlerted(ids: Set<String>) {
        memoryAlerted = ids
        runCatching {
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()
                ?.putStringSet(KEY_ALERTED, HashSet(ids))
                ?.apply()
        }
    }

    /** 문의 목록을 받아 읽음·알림 상태를 갱신한다. 새 답변이 있으면 가장 최근 것으로 알리고 차임을 울리고,
     *  없으면 표시 중인 알림의 미확인 수나 대상만 맞춘다. */
    fun onInquiries(list: List<RoomInquiry>) {
        runCatching {
            val read = InquiryAnswerPolicy.nextLocallyRead(list, _locallyRead.value)
            // Saves only on change, to avoid a prefs write on every poll.
            if (read != _locallyRead.value) saveRead(read)
            val unreadCount = InquiryAnswerPolicy.unreadCount(list, read)
            if (unreadCount == 0) _current.value = null
            val alerted = loadAlerted()
            val fresh = InquiryAnswerPolicy.newlyAnswered(list, alerted, read)
            // Alerted IDs are saved before the chime, so a failed chime never re-alerts the same
            // answer.
            saveAlerted(InquiryAnswerPolicy.nextAlerted(list, alerted, fresh))
            if (fresh.isEmpty()) {
                val cur = _current.value
                if (cur != null && unreadCount != 0) {
                    // 표시 중인 답변이 아직 미확인이면 수만 갱신한다.
                    if (list.any { it.id == cur.inquiryId && InquiryAnswerPolicy.isUnreadAnswer(it, read) }) {
                        _current.value = cur.copy(unreadCount = unreadCount)
                        return
                    }
                    // 아니면 남은 미확인 답변 중 가장 최근 것으로 바꾼다.
                    val latest = list
                        .filter { InquiryAnswerPolicy.isUnreadAnswer(it, read) }
                        .maxByOrNull { it.answeredAt ?: "" }
                    // If no unread answer remains, latest is null and the alert is cleared. copy
                    // keeps the old seq.
                    _current.value = latest?.let {
                        cur.copy(inquiryId = it.id, answerBody = it.answerBody ?: "", unreadCount = unreadCount)
                    }
                }
                return
            }
            // answeredAt is compared as text, and a missing value counts as "" so it sorts lowest.
            val newest = fresh.maxByOrNull { it.answeredAt ?: "" } ?: fresh.last()
            _current.value = InquiryAnswerAlert(
                inquiryId = newest.id,
                answerBody = newest.answerBody ?: "",
                unreadCount = unreadCount,
                seq = seq.incrementAndGet(),
            )
            // Counts chime requests, not sounds actually played.
            chimeCountForTest++
            GuestChime.play()
        }
    }

    /** [alert] 가 주어지면 표시 중인 알림과 seq 가 같을 때만 해제하고, 생략하면 무조건 해제한다. */
    fun dismiss(alert: InquiryAnswerAlert? = null) {
        if (alert != null) {
            val cur = _current.value
            // Compares seq, not equality. A count-updated copy keeps its seq and can still be
            // dismissed, while a newer alert with a higher seq survives.
            if (cur == null || cur.seq != alert.seq) return
        }
        _current.value = null
    }

    /** 테스트 전용 — 카운트·컨텍스트·읽음·알림 상태를 초기화한다. */
    internal fun resetForTest() {
        chimeCountForTest = 0
        appContext = null
        memoryAlerted = emptySet()
        _locallyRead.value = emptySet()
        readLoaded = false
        _current.value = null
    }
}
