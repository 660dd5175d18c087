package kr.co.selraria.order.feature.guard

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 도난방지 경보음. [DeviceGuard]가 이상 사유별로 [trigger]하고, 복구되면 [resolve]한다.
 *
 * 사유마다 울릴 횟수(rounds)를 받는다. 한 회는 시스템 알람음을 [ROUND_MS] 동안 울리고 [GAP_MS] 쉰다.
 * 여러 사유가 겹치면 한 소리로 울리고, 사유마다 남은 횟수를 한 회씩 줄인다. 남은 횟수가 있는 사유가
 * '현재 이상 사유'다([activeReasonsSnapshot]).
 */
object DeviceAlarm {
    const val ROUND_MS = 4_000L
    const val GAP_MS = 1_000L

    private const val TAG = "DeviceAlarm"

    @Volatile private var appCtx: Context? = null
    /**
     * Lazy, so the main-thread Handler is only created on first use.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** 사유 → 남은 횟수. */
    private val remaining = LinkedHashMap<String, Int>()
    private var ringtone: Ringtone? = null
    private var looping = false

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    /** [reason] 경보를 [rounds]회 울린다. 이미 울리는 사유면 남은 횟수를 더 큰 쪽으로 맞춘다. */
    fun trigger(reason: String, rounds: Int) {
        if (rounds <= 0) return
        synchronized(remaining) {
            // Triggering again never shortens an alarm: with 3 rounds left, a new trigger of 2
            // keeps 3.
            remaining[reason] = maxOf(remaining[reason] ?: 0, rounds)
        }
        // Starting is posted to the main thread, and an already running loop ignores it.
        handler.post { startLoop() }
    }

    /** [reason] 경보를 끝낸다. 남은 사유가 없으면 소리도 멈춘다. */
    fun resolve(reason: String) {
        val empty = synchronized(remaining) {
            remaining.remove(reason)
            remaining.isEmpty()
        }
        // Other reasons keep the sound going. Only the last one stops it.
        if (empty) handler.post { stopSound() }
    }

    /** 모든 경보를 끝내고 소리를 멈춘다. */
    fun stopAll() {
        synchronized(remaining) { remaining.clear() }
        handler.post { stopSound() }
    }

    /** 지금 울리는(남은 횟수가 있는) 사유들. */
    fun activeReasonsSnapshot(): Collection<String> = synchronized(remaining) { remaining.keys.toList() }

    // The loop and the ringtone are touched only on the main thread.
    private fun startLoop() {
        // Only one loop runs at a time, so repeated triggers do not stack parallel round timers.
        if (looping) return
        looping = true
        round()
    }

    private fun round() {
        val active = synchronized(remaining) { remaining.isNotEmpty() }
        if (!active) {
            looping = false
            stopSound()
            return
        }
        playSound()
        handler.postDelayed({
            stopSound()
            synchronized(remaining) {
                val iter = remaining.entries.iterator()
                while (iter.hasNext()) {
                    val e = iter.next()
                    // Each round costs every reason one. A reason with 1 left is removed, so
                    // trigger(x, 2) rings two 4 s rounds with a 1 s gap after each.
                    if (e.value <= 1) iter.remove() else e.setValue(e.value - 1)
                }
            }
            // The next round checks again, so a reason resolved during the gap ends the loop
            // silently.
            handler.postDelayed({ round() }, GAP_MS)
        }, ROUND_MS)
    }

    private fun playSound() {
        val ctx = appCtx ?: return
        try {
            // The ringtone is built once and reused. It falls back to the notification sound when
            // no alarm sound is set.
            val r = ringtone ?: run {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                RingtoneManager.getRingtone(ctx, uri)?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                }
            } ?: return
            ringtone = r
            // A sound that is already playing is not restarted.
            if (!r.isPlaying) r.play()
        } catch (t: Throwable) {
            Log.w(TAG, "경보음 재생 실패", t)
        }
    }

    private fun stopSound() {
        runCatching { ringtone?.stop() }
    }
}
