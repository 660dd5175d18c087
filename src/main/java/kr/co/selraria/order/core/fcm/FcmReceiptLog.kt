package kr.co.selraria.order.core.fcm

import android.content.Context
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FCM 수신 기록(진단용). 마지막 수신 시각·type 과 누적 건수를 SharedPreferences 에 남겨
 * 재시작 뒤에도 하트비트와 설정 화면이 읽을 수 있게 한다. 기록·읽기 실패는 밖으로 새지 않는다.
 */
object FcmReceiptLog {
    private const val PREFS = "selraria_fcm"
    private const val KEY_AT = "receipt_at"
    private const val KEY_TYPE = "receipt_type"
    private const val KEY_COUNT = "receipt_count"

    /** 마지막 수신 한 건. [type] 은 data 의 `type`(없으면 null). */
    data class Receipt(val atEpochMillis: Long, val type: String?)

    /**
     * Preference errors are swallowed, so logging a receipt never breaks message handling.
     */
    fun record(context: Context, type: String?) {
        runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit {
                putLong(KEY_AT, System.currentTimeMillis())
                putString(KEY_TYPE, type)
                putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1)
            }
        }
    }

    /** 기록이 없거나 읽기에 실패하면 null. */
    fun lastReceipt(context: Context): Receipt? = runCatching {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The contains() check tells "never recorded" apart from a stored value. Without it,
        // getLong's 0L default would show as epoch time.
        if (!prefs.contains(KEY_AT)) return@runCatching null
        Receipt(prefs.getLong(KEY_AT, 0L), prefs.getString(KEY_TYPE, null))
    }.getOrNull()

    /** 설정 화면 표시용: "MM-dd HH:mm:ss · type (누적 N건)". 기록이 없으면 "수신 없음". */
    fun summary(context: Context): String = runCatching {
        val last = lastReceipt(context) ?: return@runCatching "수신 없음"
        val count = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_COUNT, 0)
        // Formatted in the device's default time zone. A new SimpleDateFormat is made per call
        // because the class is not thread-safe.
        val at = SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA).format(Date(last.atEpochMillis))
        "$at · ${last.type ?: "type 없음"} (누적 ${count}건)"
    }.getOrDefault("확인 불가")
}
