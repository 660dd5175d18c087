package kr.co.selraria.order.feature.agent

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kr.co.selraria.order.feature.guard.AppRevive

/**
 * 에이전트 접근성 서비스. `:agent` 프로세스에서 돈다.
 *
 *  - 전면 감시: [ForegroundPolicy.INTERVAL_MS]마다 전면 앱을 보고, 다른 앱이 오래 덮고 있으면 주문 화면을
 *    다시 띄운다. 관리자가 [pauseGuard]하면 [GUARD_PAUSE_MS] 동안 쉰다.
 *  - 시스템 오류 창("…이(가) 중지됨") 자동 닫기([SystemErrorDialog]).
 *  - 자기 업데이트 설치 확인 창의 설치 버튼 누르기(무인 업데이트).
 *  - 원격 재부팅: 전원 메뉴를 열고 '다시 시작'을 누른다.
 *
 * 주 프로세스와는 앱 내부 브로드캐스트로 주고받는다([requestReboot], [requestRebootAndAwait], [pauseGuard]).
 */
class AccessibilityAgent : AccessibilityService() {

    /**
     * The watch loop and reboot steps run on the main looper, the same thread that receives
     * broadcasts by default.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var counters = ForegroundPolicy.Counters()
    /**
     * Written by accessibility events and read in watchTick as the fallback when the active window
     * root is unavailable.
     */
    @Volatile private var lastPackage: String? = null
    private var pausedUntil = 0L
    private var receiver: BroadcastReceiver? = null

    /**
     * Reposts after every tick, even a failed one, so one exception never stops the watch.
     */
    private val watch = object : Runnable {
        override fun run() {
            runCatching { watchTick() }.onFailure { Log.w(TAG, "전면 감시 실패", it) }
            handler.postDelayed(this, ForegroundPolicy.INTERVAL_MS)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    ACTION_REBOOT -> reboot(intent.getStringExtra(EXTRA_TOKEN))
                    ACTION_PAUSE_GUARD -> {
                        // Counters are cleared too, so time counted before the pause cannot
                        // trigger a bring-back once the pause ends.
                        pausedUntil = SystemClock.elapsedRealtime() + GUARD_PAUSE_MS
                        counters = ForegroundPolicy.Counters()
                    }
                }
            }
        }
        receiver = r
        // Not exported, so only this app's own broadcasts from either process reach it.
        ContextCompat.registerReceiver(
            this, r,
            IntentFilter().apply {
                addAction(ACTION_REBOOT)
                addAction(ACTION_PAUSE_GUARD)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Removed first, so a reconnect does not start a second watch loop.
        handler.removeCallbacks(watch)
        handler.postDelayed(watch, ForegroundPolicy.INTERVAL_MS)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window state changes are handled. Content changes inside a window are ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString()
        lastPackage = pkg
        runCatching {
            when {
                pkg == SystemErrorDialog.OWNER_PACKAGE -> closeErrorDialog()
                pkg in ForegroundPolicy.INSTALLER_PACKAGES -> confirmOwnInstall()
            }
        }.onFailure { Log.w(TAG, "창 처리 실패($pkg)", it) }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        receiver?.let { runCatching { unregisterReceiver(it) } }
        receiver = null
        super.onDestroy()
    }

    /** 전면 감시 한 틱. 화면이 꺼져 있거나 일시정지 중이면 카운터만 비운다. */
    private fun watchTick() {
        // A missing PowerManager counts as interactive, so the watch keeps running.
        val interactive = getSystemService(PowerManager::class.java)?.isInteractive != false
        if (!interactive || SystemClock.elapsedRealtime() < pausedUntil) {
            counters = ForegroundPolicy.Counters()
            return
        }
        // The active root can be null or throw. The last window-state package is the fallback.
        val pkg = runCatching { rootInActiveWindow?.packageName?.toString() }.getOrNull() ?: lastPackage
        val step = ForegroundPolicy.step(ForegroundPolicy.verdictFor(pkg, packageName), counters)
        counters = step.counters
        if (step.bringBack) {
            Log.i(TAG, "전면 복귀 — $pkg 가 화면을 덮고 있음")
            runCatching { startActivity(AppRevive.mainIntent(this)) }
                .onFailure { Log.w(TAG, "전면 복귀 실패", it) }
        }
    }

    /** 시스템 오류 창이면 '앱 닫기'류 버튼을 누른다. */
    private fun closeErrorDialog() {
        val root = rootInActiveWindow ?: return
        // The package is checked again because the active window may have changed since the event.
        if (root.packageName?.toString() != SystemErrorDialog.OWNER_PACKAGE) return
        if (!SystemErrorDialog.matches(texts(root))) return
        // Close texts are tried in CLOSE_TEXTS order, and the first match found is pressed.
        val button = SystemErrorDialog.CLOSE_TEXTS.firstNotNullOfOrNull { t ->
            root.findAccessibilityNodeInfosByText(t).firstOrNull()
        } ?: return
        Log.i(TAG, "시스템 오류 창 닫기: ${button.text}")
        click(button)
    }

    /** 이 앱의 설치(업데이트) 확인 창이면 설치 버튼을 누른다. 다른 앱의 설치 창은 건드리지 않는다. */
    private fun confirmOwnInstall() {
        val root = rootInActiveWindow ?: return
        val label = runCatching { applicationInfo.loadLabel(packageManager).toString() }.getOrNull() ?: return
        val all = nodes(root)
        // This app's label must appear somewhere in the installer window, so other apps' installs
        // are left alone.
        if (all.none { n -> n.text?.toString()?.contains(label) == true }) return
        val button = all.firstOrNull { n ->
            val t = n.text?.toString()?.trim() ?: return@firstOrNull false
            // Whole-text match after trim, ignoring case. A sentence that merely contains "설치"
            // does not count.
            INSTALL_TEXTS.any { it.equals(t, ignoreCase = true) }
        } ?: return
        Log.i(TAG, "자기 업데이트 설치 확인: ${button.text}")
        click(button)
    }

    /** 전원 메뉴를 열고 '다시 시작'을 찾아 누른다. 결과를 [token]과 함께 돌려준다. */
    private fun reboot(token: String?) {
        if (!performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)) {
            reply(token, false, "전원 메뉴를 열지 못함")
            return
        }
        pressRestart(token, attempt = 1, pressed = false)
    }

    /**
     * 전원 메뉴가 뜰 때까지 1초 간격으로 '다시 시작'을 찾는다. 한 번 누르면 요청됨으로 답하고,
     * 확인 창이 또 뜨는 기기를 위해 남은 시도에서 한 번 더 누른다.
     */
    private fun pressRestart(token: String?, attempt: Int, pressed: Boolean) {
        // One step per second. With 6 attempts the search covers about 6 s after the power menu
        // opens.
        handler.postDelayed({
            val button = runCatching { findRestartButton() }.getOrNull()
            val clicked = button != null && click(button)
            var nowPressed = pressed
            // Only the first successful click replies. Later clicks, for a confirm screen, send
            // nothing more.
            if (clicked && !pressed) {
                reply(token, true, null)
                nowPressed = true
            }
            when {
                attempt < RESTART_ATTEMPTS -> pressRestart(token, attempt + 1, nowPressed)
                // After the last attempt, failure is reported only if nothing was ever pressed.
                !nowPressed -> reply(token, false, "다시 시작 버튼을 찾지 못함")
            }
        }, RESTART_STEP_MS)
    }

    private fun findRestartButton(): AccessibilityNodeInfo? {
        // windows can throw or be empty, and the active root is always added. The same root may be
        // scanned twice.
        val roots = (runCatching { windows.mapNotNull { it.root } }.getOrNull() ?: emptyList()) +
            listOfNotNull(rootInActiveWindow)
        for (root in roots) {
            // This app's own windows are skipped, so a restart label in the kiosk UI is never
            // pressed.
            if (root.packageName?.toString() == packageName) continue
            nodes(root).firstOrNull { n ->
                val t = (n.text ?: n.contentDescription)?.toString()?.trim() ?: return@firstOrNull false
                RESTART_TEXTS.any { it.equals(t, ignoreCase = true) }
            }?.let { return it }
        }
        return null
    }

    private fun reply(token: String?, ok: Boolean, reason: String?) {
        runCatching {
            sendBroadcast(
                Intent(ACTION_REBOOT_RESULT).setPackage(packageName)
                    .putExtra(EXTRA_TOKEN, token)
                    .putExtra(EXTRA_OK, ok)
                    .putExtra(EXTRA_REASON, reason),
            )
        }
    }

    /** 노드나 가장 가까운 누를 수 있는 조상을 누른다. */
    private fun click(node: AccessibilityNodeInfo): Boolean {
        // Text nodes are often not clickable themselves. Walks up to the nearest clickable
        // ancestor and returns false if none exists.
        var n: AccessibilityNodeInfo? = node
        while (n != null) {
            if (n.isClickable) return n.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            n = n.parent
        }
        return false
    }

    private fun texts(root: AccessibilityNodeInfo): List<String> =
        nodes(root).mapNotNull { (it.text ?: it.contentDescription)?.toString() }

    /** 창의 노드를 깊이 우선으로 모은다([MAX_NODES]개까지). */
    private fun nodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val out = ArrayList<AccessibilityNodeInfo>()
        val stack = ArrayDeque<AccessibilityNodeInfo>()
        stack.addLast(root)
        // The cap bounds the walk on large trees. Nodes past MAX_NODES are never searched.
        while (stack.isNotEmpty() && out.size < MAX_NODES) {
            val n = stack.removeLast()
            out.add(n)
            // Children are pushed in reverse so they pop in order, giving a pre-order walk.
            for (i in n.childCount - 1 downTo 0) n.getChild(i)?.let { stack.addLast(it) }
        }
        return out
    }

    companion object {
        private const val TAG = "AccessibilityAgent"

        const val ACTION_REBOOT = "kr.co.selraria.order.agent.REBOOT"
        const val ACTION_REBOOT_RESULT = "kr.co.selraria.order.agent.REBOOT_RESULT"
        const val ACTION_PAUSE_GUARD = "kr.co.selraria.order.agent.PAUSE_GUARD"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_OK = "ok"
        private const val EXTRA_REASON = "reason"

        /** [pauseGuard] 뒤 전면 감시를 쉬는 시간. */
        const val GUARD_PAUSE_MS = 10 * 60_000L

        /** 재부팅 요청에 서비스가 답하기를 기다리는 시간. */
        const val ANSWER_TIMEOUT_MS = 15_000L

        /** 요청이 받아들여진 뒤 시스템 종료 신호를 기다리는 시간. */
        const val SHUTDOWN_WAIT_MS = 30_000L

        private const val RESTART_ATTEMPTS = 6
        private const val RESTART_STEP_MS = 1_000L
        private const val MAX_NODES = 400

        /**
         * Compared whole against trimmed text, ignoring case.
         */
        private val RESTART_TEXTS = listOf("다시 시작", "재시작", "재부팅", "Restart", "Reboot")
        private val INSTALL_TEXTS = listOf("업데이트", "설치", "Update", "Install")

        private fun component(ctx: Context) = ComponentName(ctx.packageName, AccessibilityAgent::class.java.name)

        /** 설정에서 이 서비스가 켜져 있는가. */
        fun isEnabled(ctx: Context): Boolean = runCatching {
            val resolver = ctx.contentResolver
            // Both the master switch and this component's entry must be on.
            Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1 &&
                enabledEntries(ctx).any { ComponentName.unflattenFromString(it) == component(ctx) }
        }.getOrDefault(false)

        private fun enabledEntries(ctx: Context): List<String> =
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty().split(':').filter { it.isNotBlank() }

        /**
         * 꺼져 있으면 보안 설정 쓰기 권한(WRITE_SECURE_SETTINGS)으로 켠다. 켜진 뒤 상태를 돌려준다.
         * 권한이 없으면 false, 설정을 읽거나 쓰지 못하면 null.
         */
        fun ensureEnabled(ctx: Context): Boolean? = try {
            when {
                isEnabled(ctx) -> true
                ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") !=
                    PackageManager.PERMISSION_GRANTED -> false
                else -> {
                    val mine = component(ctx)
                    // Any existing entry for this component is removed before appending, so it
                    // never appears twice. Other services are kept.
                    val entries = enabledEntries(ctx).filterNot { ComponentName.unflattenFromString(it) == mine } +
                        mine.flattenToString()
                    val resolver = ctx.contentResolver
                    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, entries.joinToString(":"))
                    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                    // Reads the settings back to report the state actually reached.
                    isEnabled(ctx)
                }
            }
        } catch (t: Throwable) {
            // null on any exception, distinct from false, which means the permission is missing.
            null
        }

        /** 재부팅을 요청만 하고 결과는 기다리지 않는다. 서비스가 꺼져 있으면 false. */
        fun requestReboot(ctx: Context): Boolean {
            if (!isEnabled(ctx)) return false
            return runCatching {
                ctx.sendBroadcast(
                    Intent(ACTION_REBOOT).setPackage(ctx.packageName).putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()),
                )
            }.isSuccess
        }

        /**
         * 재부팅을 요청하고 결과를 기다린다.
         *  - 서비스가 [ANSWER_TIMEOUT_MS] 안에 답하지 않으면 [RebootOutcome.NoAnswer].
         *  - 실패로 답하면 [RebootOutcome.Failed].
         *  - 요청됨으로 답한 뒤 [SHUTDOWN_WAIT_MS] 안에 시스템 종료 신호가 오면 [RebootOutcome.ShuttingDown],
         *    아니면 [RebootOutcome.RequestedOnly].
         */
        suspend fun requestRebootAndAwait(ctx: Context): RebootOutcome {
            if (!isEnabled(ctx)) return RebootOutcome.Failed("접근성 꺼짐")
            val app = ctx.applicationContext
            // The token ties the reply to this request. Results for other tokens, such as from
            // requestReboot, are ignored.
            val token = UUID.randomUUID().toString()
            val answer = CompletableDeferred<Pair<Boolean, String?>>()
            val shutdown = CompletableDeferred<Unit>()
            val r = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        // If the shutdown arrives before any reply, it completes both waits with
                        // success.
                        Intent.ACTION_SHUTDOWN -> {
                            // A shutdown signal is also an answer: the reboot is under way.
                            shutdown.complete(Unit)
                            answer.complete(true to null)
                        }
                        ACTION_REBOOT_RESULT -> if (intent.getStringExtra(EXTRA_TOKEN) == token) {
                            answer.complete(intent.getBooleanExtra(EXTRA_OK, false) to intent.getStringExtra(EXTRA_REASON))
                        }
                    }
                }
            }
            // Registered before sending, so a fast reply cannot be missed.
            ContextCompat.registerReceiver(
                app, r,
                IntentFilter().apply {
                    addAction(ACTION_REBOOT_RESULT)
                    addAction(Intent.ACTION_SHUTDOWN)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            try {
                app.sendBroadcast(Intent(ACTION_REBOOT).setPackage(app.packageName).putExtra(EXTRA_TOKEN, token))
                // Up to 15 s for the answer, then up to 30 s for shutdown, so the worst case is
                // about 45 s.
                val (ok, reason) = withTimeoutOrNull(ANSWER_TIMEOUT_MS) { answer.await() }
                    ?: return RebootOutcome.NoAnswer
                if (!ok) return RebootOutcome.Failed(reason ?: "unsupported_or_failed")
                return if (withTimeoutOrNull(SHUTDOWN_WAIT_MS) { shutdown.await() } != null) {
                    RebootOutcome.ShuttingDown
                } else {
                    RebootOutcome.RequestedOnly
                }
            } finally {
                // Always unregistered, including after a timeout, an early return or cancellation.
                runCatching { app.unregisterReceiver(r) }
            }
        }

        /** 관리자가 설정·바탕화면을 쓰는 동안 전면 감시를 [GUARD_PAUSE_MS] 쉬게 한다. */
        fun pauseGuard(ctx: Context) {
            // Fire and forget. Send errors are ignored, and no reply is expected.
            runCatching { ctx.sendBroadcast(Intent(ACTION_PAUSE_GUARD).setPackage(ctx.packageName)) }
        }
    }
}
