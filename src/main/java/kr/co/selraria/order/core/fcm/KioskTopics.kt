package kr.co.selraria.order.core.fcm

import android.content.Context
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicInteger

/**
 * FCM 토픽을 "활성 사이트" 기준으로 관리한다. 메시징 인스턴스 획득이나 구독 호출이 예외를
 * 던질 수 있으므로 [syncSubscription] 안의 Firebase 호출은 모두 runCatching 으로 감싸
 * 예외가 밖으로 전파되지 않게 한다.
 *
 * 토픽은 두 종류다:
 *  - [ALL] ("kiosk_all"): **항상** 구독한다.
 *  - [forSite] ("kiosk_site_<id>"): 활성 사이트의 토픽. 활성 사이트가 바뀌면 구독을 갈아탄다.
 *
 * 구독 결과는 SharedPreferences(PREFS/KEY_STATUS) 에 남겨 화면이 요약을 띄우게 하고,
 * 활성 사이트 ID(KEY_SITE) 는 다음 호출에서의 전환(이전 → 새 토픽) 판단 근거가 된다.
 * 새 사이트를 성공적으로 구독했을 때만 이 값을 갱신한다.
 *
 * [siteId] 가 null 이거나 공백이면 [ALL] 만 남기고 사이트 토픽은 정리한다.
 *
 * 전환 판단은 Firebase 호출과 분리된 [actionFor] 순수 함수로 둔다.
 */
object KioskTopics {
    private const val ALL = "kiosk_all"
    /**
     * For example, forSite("12") gives "kiosk_site_12". The id is inserted unchanged, so callers
     * must pass the same id form each time or the unsubscribe step will miss the old topic.
     */
    fun forSite(siteId: String) = "kiosk_site_$siteId"

    private const val PREFS = "selraria_fcm"
    private const val KEY_SITE = "topic_site"
    private const val KEY_STATUS = "topic_status"

    /** 호출마다 증가한다. 콜백은 자신이 속한 호출이 최신일 때만 결과를 기록한다. */
    private val generation = AtomicInteger(0)

    /** 구독 요청을 보냈지만 아직 결과가 오지 않은 사이트. */
    @Volatile
    private var pendingSite: String? = null

    /** [syncSubscription] 이 이전 활성 사이트와 새 활성 사이트 사이에서 할 일. 순수 데이터 —
     *  [actionFor]가 반환하고 [syncSubscription]이 적용한다. */
    internal sealed interface Action {
        /** [from] 사이트 토픽 구독을 해제한다 — 새 사이트 없음. */
        data class Clear(val from: String?) : Action

        /** [from]이 있으면 그 토픽 구독을 먼저 해제한 뒤 [to] 토픽을 구독한다. */
        data class Move(val from: String?, val to: String) : Action

        /** 이미 원하는 상태(이전 == 새 후보, null 포함) — [status]를 다시 기록해 화면 요약을
         *  최신으로 유지한다. */
        data class Reaffirm(val status: String) : Action
    }

    /** 이전 사이트 [prev] 와 새 사이트 [next] 로부터 할 일을 정한다. */
    internal fun actionFor(prev: String?, next: String?): Action =
        if (prev == next) {
            // Both null (no site before or now) lands here, not in Clear, so nothing is
            // unsubscribed.
            Action.Reaffirm(if (next == null) "구독 없음" else "구독됨")
        } else if (next == null) {
            Action.Clear(prev)
        } else {
            Action.Move(prev, next)
        }

    /**
     * 토픽 구독을 [siteId] 기준으로 맞춘다. ALL 은 항상 보장하고 [siteId]가 바뀌면 사이트 토픽
     * 을 갈아탄다. Firebase 호출은 [runCatching]으로 감싸 예외를 전파하지 않는다.
     */
    fun syncSubscription(context: Context, siteId: String?) {
        // If Firebase is unavailable, the stored site is left untouched, so the next successful
        // call still sees the old site and can switch correctly.
        val messaging = runCatching { FirebaseMessaging.getInstance() }.getOrElse {
            writeStatus(context, "Firebase 사용 불가")
            return
        }
        // If prefs cannot be opened, return before any subscribe call, including ALL.
        val prefs = runCatching { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
            .getOrNull() ?: return

        // 전역 토픽은 활성 사이트와 무관하게 항상 구독한다.
        runCatching { messaging.subscribeToTopic(ALL) }

        // A blank id such as "" or "  " counts as no site and clears the site topic.
        val target = siteId?.takeIf { it.isNotBlank() }
        // KEY_SITE is written only after a successful subscribe. After a failed Move it still
        // holds the old id, so the next call with the same target moves again.
        val previous = prefs.getString(KEY_SITE, null)
        // 이전 호출의 구독이 아직 진행 중이면 이 호출이 그것을 대신한다.
        val call = generation.incrementAndGet()
        pendingSite?.takeIf { it != target }?.let {
            runCatching { messaging.unsubscribeFromTopic(forSite(it)) }
        }
        pendingSite = null

        when (val action = actionFor(previous, target)) {
            is Action.Reaffirm -> {
                // 사이트가 있으면 같은 사이트 토픽을 다시 구독해 둔다.
                target?.let { runCatching { messaging.subscribeToTopic(forSite(it)) } }
                writeStatus(context, action.status)
            }
            is Action.Clear -> {
                // 활성 사이트가 없어진 경우 — 이전 사이트 구독을 끊고 저장된 사이트를 지운다.
                action.from?.let { runCatching { messaging.unsubscribeFromTopic(forSite(it)) } }
                // The stored site is removed even if the unsubscribe failed.
                runCatching { prefs.edit { remove(KEY_SITE) } }
                writeStatus(context, "구독 없음")
            }
            is Action.Move -> {
                // 이전 사이트 토픽을 먼저 해제한 뒤 새 사이트를 구독한다.
                action.from?.let { runCatching { messaging.unsubscribeFromTopic(forSite(it)) } }
                // This pending status is written before the subscribe call. The listener later
                // overwrites it asynchronously.
                writeStatus(context, "구독 요청 중…")
                // 구독 결과는 Task 콜백에서 기록한다.
                pendingSite = action.to
                val subscribeFailure = runCatching {
                    messaging.subscribeToTopic(forSite(action.to)).addOnCompleteListener { task ->
                        if (generation.get() != call) return@addOnCompleteListener
                        pendingSite = null
                        if (task.isSuccessful) {
                            // 실제 구독에 성공한 뒤에만 저장된 사이트를 갱신한다.
                            runCatching { prefs.edit { putString(KEY_SITE, action.to) } }
                            writeStatus(context, "구독됨")
                        } else {
                            // The exception message may be null, so fall back to a fixed text.
                            writeStatus(context, "구독 실패: ${task.exception?.message ?: "원인 불명"}")
                        }
                    }
                }.exceptionOrNull()
                // subscribeToTopic 자체가 예외를 던진 경우에도 상태로 남긴다.
                if (subscribeFailure != null) {
                    // This path runs only when the call throws. In that case no listener was
                    // attached, so KEY_SITE stays unchanged.
                    pendingSite = null
                    writeStatus(context, "구독 요청 실패: ${subscribeFailure.message}")
                }
            }
        }
    }

    private fun writeStatus(context: Context, status: String) {
        // 저장 중 예외가 밖으로 새지 않게 감싼다.
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit { putString(KEY_STATUS, status) }
        }
    }

    /** 설정 화면 표시용: "사이트 토픽 · 상태". 읽기에 실패하면 "확인 불가"를 돌려준다. */
    fun summary(context: Context): String = runCatching {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val siteId = prefs.getString(KEY_SITE, null)
        val status = prefs.getString(KEY_STATUS, null) ?: "미시도"
        // This shows the last successfully subscribed site. During a Move it pairs the old site
        // with "구독 요청 중…", for example "kiosk_site_7 · 구독 요청 중…".
        if (siteId != null) "${forSite(siteId)} · $status" else status
    }.getOrDefault("확인 불가")
}
