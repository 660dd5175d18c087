package kr.co.selraria.order.feature.agent

import android.app.UiModeManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings
import android.util.Log
import kr.co.selraria.order.feature.diagnostics.AppErrorReport

/**
 * 앱의 다크/화이트 설정을 OS 야간 모드([UiModeManager])와 `Settings.Secure(ui_night_mode)` 저장값에
 * 맞춘다.
 *
 * ### 적용 순서
 * 1) [UiModeManager] 의 nightMode setter.
 * 2) 런타임 값이 바뀌지 않으면, 권한이 있을 때 `Settings.Secure.putInt(ui_night_mode, …)` 로 기록.
 *
 * 런타임 값이 맞아도 저장값(stored)이 다르면 [planStored] 에 따라 쓰기 또는 STALE 로 판정한다.
 *
 * ### 안전
 * - 같은 desired 로는 [sync] 가 한 번만 시도한다.
 * - 모든 호출을 예외로부터 격리하고, 실패 보고는 한 번만 한다.
 */
object NightModeSync {

    const val TAG = "NightModeSync"

    /** `Settings.Secure` 야간 모드 값. */
    const val NIGHT_NO = 1 // 화이트
    const val NIGHT_YES = 2 // 다크

    /** 저장값을 읽고 쓰는 `Settings.Secure` 키. */
    const val SECURE_KEY = "ui_night_mode"

    @Volatile
    private var lastAttempted: Int? = null

    @Volatile
    var lastOutcome: Outcome? = null
        private set

    @Volatile
    private var failureReported = false

    /** 적용 경로 — 로그/진단에 남겨 어느 경로가 먹었는지 추적. */
    enum class Method(val code: String) {
        /**
         * The codes appear in logLine and statusText. For example, a dark UI_MODE outcome shows as
         * nm=D:ui.
         */
        ALREADY("eq"), ALREADY_STALE("eq-stale"), UI_MODE("ui"), SECURE("sec-pending"), FAILED("x"),
    }

    /** 환경 접근 추상화 — 테스트에서 대체된다. */
    interface Ops {
        fun getNightMode(): Int?
        /** `Settings.Secure(ui_night_mode)` — 없으면 null. */
        fun getSecure(): Int?
        fun setNightMode(mode: Int)
        fun canWriteSecure(): Boolean
        fun putSecure(mode: Int): Boolean
        /** 앱이 기기 소유자(DevicePolicyManager.isDeviceOwnerApp)인지. */
        fun isDeviceOwner(): Boolean
    }

    /** 실제 기기용 [Ops] 구현. */
    class AndroidOps(private val context: Context) : Ops {

        private val um: UiModeManager?
            get() = context.getSystemService(UiModeManager::class.java)

        override fun getNightMode(): Int? = um?.nightMode

        /**
         * The -1 default and the >= 0 filter turn a missing key into null.
         */
        override fun getSecure(): Int? =
            Settings.Secure.getInt(context.contentResolver, SECURE_KEY, -1).takeIf { it >= 0 }

        override fun setNightMode(mode: Int) {
            um?.setNightMode(mode)
        }

        override fun canWriteSecure(): Boolean =
            context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0

        override fun putSecure(mode: Int): Boolean =
            Settings.Secure.putInt(context.contentResolver, SECURE_KEY, mode)

        override fun isDeviceOwner(): Boolean =
            context.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(context.packageName) == true
    }

    /**
     * 한 번의 [attempt] 결과.
     * `before`/`after` 는 시도 전후에 읽은 nightMode, [storedBefore] 는 시도 전 `Settings.Secure(ui_night_mode)` 값.
     */
    data class Outcome(
        val desired: Int,
        val method: Method,
        val before: Int?,
        val after: Int?,
        val deviceOwner: Boolean?,
        val secureGranted: Boolean?,
        val error: Throwable?,
        val storedBefore: Int? = null,
        val storedWritten: Boolean = false, // 이번 시도가 stored 에 실제로 기록했는지
    ) {
        /** 진단용 한 줄 요약. */
        fun logLine(): String =
            "want=$desired method=${method.code} before=$before after=$after " +
                "stored=$storedBefore wrote=${storedWritten.flag()} " +
                "do=${deviceOwner.flag()} wss=${secureGranted.flag()}" +
                (error?.let { " err=${it.javaClass.simpleName}" } ?: "")
    }

    private fun Boolean?.flag(): String = when (this) {
        true -> "1"; false -> "0"; null -> "?"
    }

    /** 최초이거나 desired 가 바뀌었을 때만 다시 시도한다. */
    fun shouldApply(desired: Int, lastAttempted: Int?): Boolean =
        lastAttempted == null || desired != lastAttempted

    /** 짧은 상태 문자열, 예: `nm=D:ui`. */
    fun statusText(o: Outcome?): String =
        if (o == null) "nm=-"
        else "nm=" + (if (o.desired == NIGHT_YES) "D" else "L") + ":" + o.method.code

    /** 저장값 처리 계획. */
    enum class StoredPlan { OK, WRITE, STALE }

    /** 저장값([stored])과 [desired] 를 비교해 조치를 정한다. */
    fun planStored(desired: Int, stored: Int?, granted: Boolean): StoredPlan =
        when {
            stored != null && stored == desired -> StoredPlan.OK // 이미 일치
            granted -> StoredPlan.WRITE // 미기록이거나 불일치, 쓰기 가능
            // No stored value and no way to write one counts as OK, not STALE.
            stored == null -> StoredPlan.OK // 미기록 + 권한 없음
            else -> StoredPlan.STALE // 불일치 + 권한 없음
        }

    /** 실패로 보는 경로. */
    fun isFailure(m: Method): Boolean =
        m == Method.FAILED || m == Method.ALREADY_STALE

    /** 예외를 삼키고 첫 예외만 기억하는 호출 래퍼. */
    private class ErrorSlot {
        var error: Throwable? = null
        /**
         * The wrapper returns null on an exception, which callers cannot tell apart from a block
         * that returned null.
         */
        inline fun <T> safe(block: () -> T): T? = try {
            block()
        } catch (t: Throwable) {
            // Later exceptions are dropped, so Outcome.error always holds the first one.
            if (error == null) error = t
            null
        }
    }

    /** nightMode 와 stored 를 한 번씩 읽고 [desired] 로 맞추려 시도한다. */
    fun attempt(desired: Int, ops: Ops): Outcome {
        val slot = ErrorSlot()
        // Read once, before any write, so storedBefore shows the value from before this attempt
        // even if putSecure runs later.
        val secure = slot.safe { ops.getSecure() }

        // 런타임 값이 desired 에 이른 뒤 저장값을 정리한다.
        fun settleStored(method: Method, before: Int?, after: Int?): Outcome {
            // If the permission check throws, it is treated as not granted, so the plan becomes OK
            // or STALE and never WRITE.
            val canWrite = slot.safe { ops.canWriteSecure() } ?: false
            val plan = planStored(desired, secure, canWrite)
            return when (plan) {
                StoredPlan.OK -> {
                    Outcome(desired, method, before, after, null, canWrite, slot.error, secure)
                }
                StoredPlan.WRITE -> {
                    val ok = slot.safe { ops.putSecure(desired) } ?: false
                    // A failed write turns even a successful UI_MODE or ALREADY into
                    // ALREADY_STALE, which isFailure counts as a failure.
                    Outcome(desired, if (ok) method else Method.ALREADY_STALE, before, after, null, canWrite, slot.error, secure, storedWritten = ok)
                }
                StoredPlan.STALE -> {
                    // secureGranted is false here because the plan only reaches STALE when
                    // canWrite was false.
                    Outcome(desired, Method.ALREADY_STALE, before, after, null, false, slot.error, secure)
                }
            }
        }

        val before = slot.safe { ops.getNightMode() }
        // A null reading (the read threw or there is no UiModeManager) counts as a mismatch, so
        // the setter is still tried.
        if (before == null || before != desired) {
            slot.safe { ops.setNightMode(desired) }
            val afterUi = slot.safe { ops.getNightMode() }
            // Settings.Secure is written only when the runtime value did not reach desired after
            // the setter.
            if (afterUi == null || afterUi != desired) {
                // UiModeManager 로 바뀌지 않음 → Settings.Secure 직접 기록 시도
                val isOwner = slot.safe { ops.isDeviceOwner() }
                val canWrite = slot.safe { ops.canWriteSecure() }
                // Holds true only when putSecure returned true. A false result or an exception
                // becomes null, and the outcome is then FAILED.
                val wrote = if (canWrite == true) slot.safe { ops.putSecure(desired) }?.takeIf { it } else null
                return if (wrote != null) {
                    Outcome(desired, Method.SECURE, before, afterUi, isOwner, canWrite, slot.error, secure, storedWritten = true)
                } else {
                    Outcome(desired, Method.FAILED, before, afterUi, isOwner, canWrite, slot.error, secure, storedWritten = false)
                }
            }
            return settleStored(Method.UI_MODE, before, afterUi)
        }
        return settleStored(Method.ALREADY, before, before)
    }

    /**
     * 다크 설정([appDark])을 OS 야간 모드에 맞춘다. 예외는 삼키고 null 을 돌려준다.
     * 시도했을 때만 [log] 로 한 줄을 남기고, 첫 실패만 [reportFailure] 로 보고한다.
     */
    fun sync(
        appDark: Boolean,
        ops: Ops,
        log: (String) -> Unit = { runCatching { Log.i(TAG, it) } },
        reportFailure: (Throwable) -> Unit = { AppErrorReport.report("night_mode_sync", it) },
    ): Outcome? {
        return try {
            val desired = desiredFor(appDark)
            if (!shouldApply(desired, lastAttempted)) return null
            // Set before the attempt runs, so a failed or throwing attempt is not repeated for the
            // same desired value. Only a change of desired value triggers a retry.
            lastAttempted = desired
            val outcome = attempt(desired, ops)
            lastOutcome = outcome
            runCatching { log(outcome.logLine()) }
            // failureReported is cleared only by resetForTest, so at most one failure is reported
            // per process.
            if (isFailure(outcome.method) && !failureReported) {
                failureReported = true
                runCatching {
                    reportFailure(IllegalStateException("night_mode_sync " + outcome.logLine(), outcome.error))
                }
            }
            outcome
        } catch (t: Throwable) {
            null
        }
    }

    /** 마지막 결과의 상태 문자열. */
    fun status(): String = statusText(lastOutcome)

    /**
     * For example, true gives NIGHT_YES (2) and false gives NIGHT_NO (1).
     */
    fun desiredFor(appDark: Boolean): Int = if (appDark) NIGHT_YES else NIGHT_NO

    internal fun resetForTest() {
        lastAttempted = null
        lastOutcome = null
        failureReported = false
    }
}
