/*
 * On each alarm broadcast, records a memory note, brings the app up and then books the next alarm.
 */
package kr.co.selraria.order.feature.guard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kr.co.selraria.order.feature.diagnostics.CrashRecorder

/** 알람을 받으면 앱을 다시 띄우고 다음 알람을 예약한다. */
class AppReviveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CrashRecorder.note("알람 수신 ${CrashRecorder.memShort()}")
        AppRevive.bringUp(context)
        // Booking again after every receipt keeps the chain going, so each alarm leads to another.
        AppRevive.schedule(context)
    }
}
