package kr.co.selraria.order.feature.search

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager

/**
 * 임시로 올려 둔 스트림 음량을 **원래 값으로 되돌리기 위해 기록**하는 영속 저장소.
 *
 * SharedPreferences 에 apply 대신 commit 으로 즉시 기록 — 프로세스가 죽어도 다음 실행 때 남은 Rec 으로 되돌린다.
 * 복원이 확인되면 지운다.
 *
 * 포맷 `stream:original:raisedTo` 를 parse 가 원자적으로 검증 — 안 맞으면 null.
 */
object VoiceVolumeStore {
    /**
     * These names must stay the same across releases, or a record left by an earlier run is not
     * found and the raised volume is never undone.
     */
    private const val PREFS = "nuru_voice_volume"
    private const val KEY = "boost"

    /** 우리가 올려 둔 음량의 기록. stream=AudioManager.STREAM_*. */
    data class Rec(val stream: Int, val original: Int, val raisedTo: Int)

    /** Rec → 저장 문자열. parse 의 역연산. (순수) */
    fun format(r: Rec): String = "${r.stream}:${r.original}:${r.raisedTo}"

    /**
     * 저장 문자열 → Rec, 형식이 안 맞으면 null.
     * 원자성: 정확히 3개의 비음수 정수 모두 검증한 뒤에만 만든다 — 한 필드라도 안 맞으면 부분 복원 없이 null.
     */
    fun parse(s: String?): Rec? {
        // Spaces around fields are tolerated, so " 3 : 5 : 9" parses to Rec(3, 5, 9). "3:5",
        // "3:-1:9" and "3:x:9" all give null.
        val parts = s?.split(':')?.map { it.trim().toIntOrNull() } ?: return null
        if (parts.size != 3 || parts.any { it == null || it < 0 }) return null
        // Every element was checked non-null just above, so these !! cannot throw.
        return Rec(parts[0]!!, parts[1]!!, parts[2]!!)
    }

    /** 현재 값별 복원 판정. RESTORE=원래 값 되돌림 / DROP=되돌리지 않고 기록만 지움 / KEEP=읽기 실패. (순수) */
    enum class Action { RESTORE, DROP, KEEP }

    /** 읽기 실패(null)는 KEEP — 되돌릴지는 VoiceBeepRule.shouldRestore 에 위임. (순수) */
    fun restoreAction(rec: Rec, nowVolume: Int?): Action = when {
        // A failed read never clears the record, so a later restore call tries again.
        nowVolume == null -> Action.KEEP
        VoiceBeepRule.shouldRestore(rec.raisedTo, nowVolume) -> Action.RESTORE
        else -> Action.DROP
    }

    /** 올린 직후 다시 읽은 값 판정 — 읽기 실패(null)거나 목표와 같으면 유지. (순수) */
    fun keepAfterBoost(after: Int?, target: Int): Boolean = after == null || after == target

    /**
     * 원래 값 쓰기 후 기록 삭제 가드 — 다시 읽은 값이 원래 값과 같다고 **확인될 때만** true.
     * 읽기 실패(null)는 성공으로 취급하지 않아 기록이 남는다. (순수)
     */
    fun clearAfterRestore(check: Int?, original: Int): Boolean = check != null && check == original

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Any exception while reading prefs is treated as no record, so restore then reports nothing
     * to undo.
     */
    fun load(c: Context): Rec? = runCatching { parse(prefs(c).getString(KEY, null)) }.getOrNull()

    /** load 와 같은 KEY 에 commit 으로 즉시 쓴다. 실패하면 false. */
    fun save(c: Context, r: Rec): Boolean =
        runCatching { prefs(c).edit().putString(KEY, format(r)).commit() }.getOrDefault(false)

    fun clear(c: Context): Boolean =
        runCatching { prefs(c).edit().remove(KEY).commit() }.getOrDefault(false)

    /**
     * 기록이 있으면 원래 값으로 되돌리고, 확인되면 기록을 지운다. 반환=결과 문구.
     * am0 이 null 이면 시스템 서비스에서 받는다.
     */
    fun restore(c: Context, am0: AudioManager? = null): String {
        val rec = load(c) ?: return "기록 없음"
        val am = am0
            ?: runCatching { c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }.getOrNull()
            ?: return "음량 장치 없음(기록 유지)"
        return runCatching { // 음량 읽기/쓰기 중 예외(SecurityException 등)는 실패 문구로 바꾸고 기록은 남긴다.
            val now = runCatching { am.getStreamVolume(rec.stream) }.getOrNull()
            when (restoreAction(rec, now)) {
                Action.KEEP -> "복원 보류(읽기 실패 — 기록 유지)"
                // The DROP path clears without writing a volume. The result of clear is ignored,
                // so a failed commit leaves the record for the next run.
                Action.DROP -> { clear(c); "복원 안 함(지금 $now)" }
                Action.RESTORE -> {
                    am.setStreamVolume(rec.stream, rec.original, 0) // flags=0 — 시스템 음량 UI 없이.
                    // 다시 읽어 원래 값이 확인될 때만 기록을 지운다 — 안 들어섰으면 기록을 남겨 다음에 다시 시도.
                    val check = runCatching { am.getStreamVolume(rec.stream) }.getOrNull()
                    if (clearAfterRestore(check, rec.original)) { clear(c); "복원 ${rec.original}" }
                    else "복원 확인 안 됨(지금 $check — 기록 유지)"
                }
            }
        }.getOrElse { "복원 실패(${it.javaClass.simpleName} — 기록 유지)" }
    }
}
