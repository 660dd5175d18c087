package kr.co.selraria.order.feature.guard

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import kr.co.selraria.order.MainActivity

/**
 * 앱 자가복구 알람. [schedule]로 [AppReviveReceiver] 알람을 걸고, 알람이 오면 [bringUp]으로 앱 화면을
 * 다시 띄운 뒤 다음 알람을 건다.
 *
 * 백그라운드에서 화면을 띄우려면 '다른 앱 위에 표시' 권한이 있어야 한다([canBringUp]). 없으면 복구 알림을
 * 올려 투숙객/관리자가 눌러서 돌아오게 한다.
 */
object AppRevive {
    /** 다음 복구 알람까지 기본 간격. */
    const val DEFAULT_DELAY_MS: Long = 15 * 60_000L

    private const val TAG = "AppRevive"
    private const val REQUEST_ALARM = 7101
    private const val REQUEST_OPEN = 7102
    private const val NOTIFICATION_ID = 7103
    private const val CHANNEL_ID = "app_revive"

    /** [delayMs] 뒤 복구 알람을 건다. 이미 걸린 알람은 이 시각으로 바뀐다. */
    fun schedule(ctx: Context, delayMs: Long = DEFAULT_DELAY_MS) {
        try {
            val app = ctx.applicationContext
            val am = app.getSystemService(AlarmManager::class.java) ?: return
            // The same request code and intent make later calls replace the pending alarm instead
            // of adding a second one.
            val pi = PendingIntent.getBroadcast(
                app, REQUEST_ALARM, Intent(app, AppReviveReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes. A
            // negative delay fires at once.
            val at = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(0L)
            // Exact alarms need a grant from API 31; without it the alarm may fire somewhat later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "복구 알람 예약 실패", t)
        }
    }

    /** 백그라운드에서 화면을 직접 띄울 수 있는지('다른 앱 위에 표시' 허용). */
    fun canBringUp(ctx: Context): Boolean =
        runCatching { Settings.canDrawOverlays(ctx) }.getOrDefault(false)

    /**
     * 앱 화면(MainActivity)을 다시 띄운다. 이미 앞에 있거나 관리자가 감시를 일시정지했으면 그대로 둔다.
     * 직접 띄울 수 없으면 눌러서 돌아오는 복구 알림을 올린다.
     */
    fun bringUp(ctx: Context) {
        val app = ctx.applicationContext
        // Nothing is done when the app is already in front.
        if (isForeground()) return
        // A failing pause check counts as not paused, so revival still goes ahead.
        if (runCatching { DeviceGuard.isPaused(app) }.getOrDefault(false)) return
        if (canBringUp(app)) {
            val started = runCatching { app.startActivity(mainIntent(app)) }
                .onFailure { Log.w(TAG, "화면 복구 실패", it) }
                .isSuccess
            // If starting the activity throws, fall through to the notification instead.
            if (started) return
        }
        notifyRevive(app)
    }

    /** MainActivity를 새 작업으로 여는 인텐트. 작업이 이미 있으면 그 작업을 앞으로 가져온다. */
    internal fun mainIntent(ctx: Context): Intent =
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun isForeground(): Boolean = runCatching {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Lower importance values are more visible, so foreground and anything above it count.
        info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }.getOrDefault(false)

    private fun notifyRevive(app: Context) {
        try {
            val nm = app.getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists is harmless, so this runs on every
                // notification.
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "주문 앱 복구", NotificationManager.IMPORTANCE_HIGH),
                )
            }
            // This pending intent has its own request code and opens the app directly when tapped.
            val open = PendingIntent.getActivity(
                app, REQUEST_OPEN, mainIntent(app),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("주문 화면이 꺼져 있습니다")
                .setContentText("눌러서 주문 화면으로 돌아가기")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The fixed id replaces an earlier revive notification rather than stacking another
            // one.
            nm.notify(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            Log.w(TAG, "복구 알림 실패", t)
        }
    }
}
