package kr.co.selraria.order.feature.agent

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android [PackageInstaller] 세션으로 앱을 설치한다.
 *
 *  - [downloadAndInstall]: 새 APK를 내려받아 설치한다(자동 업데이트).
 *  - [reinstallSelfBlocking]: 지금 설치된 APK를 다시 설치한다(dex 손상 자가 치유).
 *
 * 기기 소유자(device owner)이면 설치 확인 창 없이 설치된다. 아니면 설치 확인 창이 뜨고, 켜져 있는
 * [AccessibilityAgent]가 설치 버튼을 누른다. 둘 다 아니면 무인 설치는 불가능하다([canInstallUnattended]).
 */
class SilentAppUpdater(context: Context) {
    /**
     * The application context is kept so the updater never holds on to an activity.
     */
    private val app = context.applicationContext

    /** 사람 손 없이 설치를 끝낼 수 있는가. */
    fun canInstallUnattended(): Boolean = runCatching {
        // Any exception while checking, such as a missing service, counts as not unattended.
        isDeviceOwner() || (canRequestInstalls() && AccessibilityAgent.isEnabled(app))
    }.getOrDefault(false)

    /**
     * 설치된 APK(분할 APK 포함)로 재설치 세션을 만들어 커밋한다. 세션 id는 커밋 전에 [onSession]으로
     * 알린다. 호출 스레드를 막으므로 메인 스레드에서 부르지 않는다. 커밋까지 했으면 true.
     */
    fun reinstallSelfBlocking(onSession: (Int) -> Unit): Boolean = try {
        // Reads the paths of the installed copy of this package. The same files are written back
        // unchanged.
        val info = app.packageManager.getApplicationInfo(app.packageName, 0)
        // The base APK is written first and the splits after it. Together they form the full
        // installed set.
        val apks = listOf(File(info.sourceDir)) + (info.splitSourceDirs?.map { File(it) } ?: emptyList())
        val sessionId = createSession()
        // The id is reported before commit, because a successful commit can replace this process
        // before the call returns.
        onSession(sessionId)
        writeAndCommit(sessionId, apks)
        true
    } catch (t: Throwable) {
        // Every failure, including ones from onSession, ends here as false.
        Log.w(TAG, "자기 재설치 세션 실패", t)
        false
    }

    /**
     * [apkUrl]의 APK를 내려받아 설치한다. 설치 직전에 [paymentInFlight]를 묻고, 결제 중이면 설치하지
     * 않고 예외로 알린다. 설치 결과를 [INSTALL_WAIT_MS]까지 기다린다. 성공하면(대개 그 전에 이 프로세스가
     * 새 버전으로 교체된다) true, 실패는 이유를 담은 예외로 던진다.
     */
    suspend fun downloadAndInstall(apkUrl: String, paymentInFlight: () -> Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // The download can be slow, so the payment check comes after it, right before the
            // session is created.
            val apk = download(apkUrl)
            if (paymentInFlight()) {
                throw IllegalStateException("update_deferred_payment_in_flight: 설치 전 결제 진행 중")
            }
            // The session is created only after the payment check, so a deferred update leaves no
            // open session.
            val sessionId = createSession()
            val result = CompletableDeferred<Pair<Int, String?>>()
            // The waiter is registered before commit, so a fast result from the receiver is not
            // dropped.
            waiting[sessionId] = result
            try {
                writeAndCommit(sessionId, listOf(apk))
                // A STATUS_PENDING_USER_ACTION broadcast does not complete this wait. Only a final
                // status does, or the wait times out.
                val (status, message) = withTimeoutOrNull(INSTALL_WAIT_MS) { result.await() }
                    ?: throw IllegalStateException("install_no_result(session=$sessionId)")
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    throw IllegalStateException("install_failed(status=$status): ${message ?: "-"}")
                }
                true
            } finally {
                // Always removed, on success, failure or timeout, so results for finished sessions
                // have no waiter and the map does not grow.
                waiting.remove(sessionId)
            }
        }

    private fun isDeviceOwner(): Boolean =
        app.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(app.packageName) == true

    /**
     * Before Android O there is no per-app install permission to check, so this counts as allowed.
     */
    private fun canRequestInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || app.packageManager.canRequestPackageInstalls()

    /** APK를 캐시 폴더(update/)에 내려받는다. 2xx가 아니거나 비어 있으면 예외. */
    private fun download(apkUrl: String): File {
        // Every download overwrites the same update.apk file.
        val dir = File(app.cacheDir, UPDATE_DIR).apply { mkdirs() }
        val target = File(dir, "update.apk")
        val conn = URL(apkUrl).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 30_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = true
            // Reading responseCode sends the request. A non-2xx reply throws before any body is
            // written.
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("apk_download_failed(HTTP $code)")
            conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        // Checked after disconnect. A zero-byte body counts as a failed download, even with a 2xx
        // code.
        if (target.length() <= 0L) throw IllegalStateException("apk_download_empty")
        return target
    }

    private fun createSession(): Int {
        // setAppPackageName ties the session to this package, so both the update and the self
        // reinstall target this app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            // The no-user-action request exists only on Android S and later. Older versions rely
            // on the confirm screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        return app.packageManager.packageInstaller.createSession(params)
    }

    /** APK들을 세션에 쓰고 커밋한다. 결과는 [StatusReceiver]로 온다. */
    private fun writeAndCommit(sessionId: Int, apks: List<File>) {
        // The receiver must be registered before commit, or the status broadcast could arrive with
        // nothing listening.
        ensureStatusReceiver(app)
        val installer = app.packageManager.packageInstaller
        // Each file gets its own name (apk_0, apk_1, …), so splits do not overwrite the base
        // within the session.
        installer.openSession(sessionId).use { session ->
            apks.forEachIndexed { i, apk ->
                apk.inputStream().use { input ->
                    session.openWrite("apk_$i.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        // fsync makes sure the bytes reach storage before commit reads them.
                        session.fsync(out)
                    }
                }
            }
            // FLAG_MUTABLE is set on S and later so the installer can add its status extras to the
            // broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code keeps a distinct PendingIntent per session, so
            // FLAG_UPDATE_CURRENT does not overwrite another session's one.
            val status = PendingIntent.getBroadcast(
                app, sessionId, Intent(ACTION_INSTALL_STATUS).setPackage(app.packageName), flags,
            )
            session.commit(status.intentSender)
        }
    }

    /**
     * 설치 상태 수신. 확인이 필요하면 설치 확인 창을 띄우고(접근성 서비스가 누른다), 최종 결과는
     * 기다리는 쪽([waiting])에 넘긴다.
     */
    private class StatusReceiver : BroadcastReceiver() {
        /**
         * The receiver reaches results only through the shared `waiting` map keyed by session id.
         */
        override fun onReceive(context: Context, intent: Intent) {
            // With no session id this is -1. No waiter matches it, so the result is only logged.
            val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            // A missing status is treated as failure, not success.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            // The user-action step is not final. Returning here keeps the waiter open for the real
            // result of the same session.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is needed to start an activity from a receiver context. A failure here
                // is logged, and the wait then ends by timeout.
                runCatching { confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { context.startActivity(it) } }
                    .onFailure { Log.w(TAG, "설치 확인 창 열기 실패", it) }
                return
            }
            Log.i(TAG, "설치 결과 session=$sessionId status=$status $message")
            // A result for a session nobody waits on is ignored. Completing an already finished
            // deferred has no effect.
            waiting[sessionId]?.complete(status to message)
        }
    }

    companion object {
        private const val TAG = "SilentAppUpdater"
        private const val ACTION_INSTALL_STATUS = "kr.co.selraria.order.INSTALL_STATUS"

        /** 내려받은 APK를 두는 캐시 하위 폴더. */
        const val UPDATE_DIR = "update"

        /** 설치 결과를 기다리는 상한. */
        const val INSTALL_WAIT_MS = 3 * 60_000L

        /**
         * Shared across instances so the single process-wide receiver can find each caller's
         * deferred.
         */
        private val waiting = ConcurrentHashMap<Int, CompletableDeferred<Pair<Int, String?>>>()

        @Volatile private var receiverRegistered = false

        /**
         * Synchronized with the volatile flag, so two first callers at once still register only
         * one receiver.
         */
        @Synchronized
        private fun ensureStatusReceiver(app: Context) {
            if (receiverRegistered) return
            // Not exported. The broadcast is made explicit with setPackage, so only this app's own
            // PendingIntent reaches it.
            ContextCompat.registerReceiver(
                app, StatusReceiver(), IntentFilter(ACTION_INSTALL_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
    }
}
