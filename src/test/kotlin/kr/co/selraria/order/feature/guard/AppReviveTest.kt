/*
 * Checks that app start schedules one alarm aimed at AppReviveReceiver. Firing that alarm while
 * the process runs only in the background then starts MainActivity and schedules a later alarm.
 */
package kr.co.selraria.order.feature.guard

import android.app.ActivityManager
import android.app.AlarmManager
import android.os.Process
import kr.co.selraria.order.MainActivity
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class AppReviveTest : KioskAppTest() {
    @Test fun theStartSetsTheReviveAlarmAndFiringItBringsMainActivityBack() {
        val am = host.app.getSystemService(AlarmManager::class.java)
        // single() fails unless exactly one alarm is scheduled at this point.
        val alarm = shadowOf(am).scheduledAlarms.single()
        assertEquals(AppReviveReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        // The app is gone from the screen (its process only runs the receiver) and may draw over other apps.
        val proc = ActivityManager.RunningAppProcessInfo(host.app.packageName, Process.myPid(), null)
            .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE }
        // The process is reported as only running a service and the overlay permission is granted
        // before the alarm fires. The idle steps let the app see this state.
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(proc))
        ShadowSettings.setCanDrawOverlays(true)
        host.idle(2)
        // Sending the saved PendingIntent delivers the broadcast the alarm would deliver.
        alarm.operation!!.send()
        host.idle(1)

        assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity?.component?.className)
        // and sets the next alarm, counted from now
        assertTrue(shadowOf(am).scheduledAlarms.single().triggerAtTime > alarm.triggerAtTime)
    }
}
