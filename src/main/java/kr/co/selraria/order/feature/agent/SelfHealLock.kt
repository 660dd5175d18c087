/*
 * Keeps a persisted, time-limited marker in private SharedPreferences saying a self-heal step is
 * under way, so a later check, even in a new process, can tell whether it still applies. begin
 * records elapsed and wall time, boot identity and no install session. setSession then adds the
 * installer session id, and end clears everything. active reloads the record, decides through
 * isLocked, and clears the prefs once the lock has lapsed. The lock is released after 15 minutes,
 * by a reboot, by a newer app install, or when its install session disappears.
 */
package kr.co.selraria.order.feature.agent

import android.content.Context
import android.os.SystemClock
import kr.co.selraria.order.feature.diagnostics.RunState
import kotlin.math.abs

object SelfHealLock {
    enum class Session { NOT_YET, ACTIVE, MISSING, UNKNOWN }

    data class Rec(
        val atElapsed: Long,
        val atWall: Long,
        val bootCount: Int?,
        val bootWall: Long,
        val sessionId: Int,
    )

    private const val PREFS = "nuru_self_heal_lock"
    private const val K_AT = "at_elapsed"
    private const val K_WALL = "at_wall"
    private const val K_BOOT_COUNT = "boot_count"
    private const val K_BOOT_WALL = "boot_wall"
    private const val K_SESSION = "session"

    const val LOCK_MS: Long = 15L * 60L * 1000L
    const val REBOOT_WALL_SLACK_MS: Long = 120_000L
    const val NO_SESSION = -1

    @Volatile
    private var appCtx: Context? = null
    fun init(c: Context) { appCtx = c.applicationContext }
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Uses commit so the record is on disk before this returns. An unknown boot count is stored as
     * NO_SESSION, which load turns back into null.
     */
    fun begin(c: Context): Boolean = try {
        init(c)
        prefs(c).edit()
            .putLong(K_AT, SystemClock.elapsedRealtime())
            .putLong(K_WALL, System.currentTimeMillis())
            .putInt(K_BOOT_COUNT, RunState.bootCount(c) ?: NO_SESSION)
            .putLong(K_BOOT_WALL, RunState.bootWall())
            .putInt(K_SESSION, NO_SESSION)
            .commit()
    } catch (t: Throwable) { false }

    fun setSession(c: Context, sessionId: Int): Boolean = try {
        prefs(c).edit().putInt(K_SESSION, sessionId).commit()
    } catch (t: Throwable) { false }

    fun end(c: Context? = appCtx) {
        val ctx = c ?: return
        try { prefs(ctx).edit().clear().commit() } catch (t: Throwable) {}
    }

    fun load(c: Context): Rec? = try {
        val sp = prefs(c)
        if (!sp.contains(K_AT)) null else Rec(
            atElapsed = sp.getLong(K_AT, 0L),
            atWall = sp.getLong(K_WALL, 0L),
            bootCount = sp.getInt(K_BOOT_COUNT, -1).let { if (it >= 0) it else null },
            bootWall = sp.getLong(K_BOOT_WALL, 0L),
            sessionId = sp.getInt(K_SESSION, NO_SESSION),
        )
    } catch (t: Throwable) { null }

    fun active(c: Context? = appCtx): Boolean {
        val ctx = c ?: return false
        val rec = load(ctx) ?: return false
        val lockedNow = try {
            isLocked(
                rec = rec,
                nowElapsed = SystemClock.elapsedRealtime(),
                bootCount = RunState.bootCount(ctx),
                bootWall = RunState.bootWall(),
                session = sessionState(ctx, rec.sessionId),
                newInstall = newInstallSeen(ctx, rec.atWall),
            )
        } catch (t: Throwable) { true }
        if (!lockedNow) end(ctx)
        return lockedNow
    }

    private fun sessionState(c: Context, id: Int): Session {
        if (id == NO_SESSION) return Session.NOT_YET
        return try {
            // A session id the installer no longer knows gives MISSING, which releases the lock.
            // An error gives UNKNOWN, which keeps it.
            if (c.packageManager.packageInstaller.getSessionInfo(id) == null) Session.MISSING
            else Session.ACTIVE
        } catch (t: Throwable) { Session.UNKNOWN }
    }

    private fun newInstallSeen(c: Context, atWall: Long): Boolean = try {
        val lut = c.packageManager.getPackageInfo(c.packageName, 0).lastUpdateTime
        installedAfter(lut, atWall)
    } catch (t: Throwable) { false }

    fun isLocked(
        rec: Rec,
        nowElapsed: Long,
        bootCount: Int?,
        bootWall: Long,
        session: Session,
        newInstall: Boolean,
    ): Boolean {
        if (newInstall) return false
        // Without a boot count on both sides, fall back to comparing boot wall times.
        val sameBoot = if (rec.bootCount != null && bootCount != null) {
            bootCount == rec.bootCount
        } else {
            // For example, boot walls of 1_000_000 and 1_090_000 differ by 90 s, within the 120 s
            // slack, so they count as the same boot.
            abs(bootWall - rec.bootWall) <= REBOOT_WALL_SLACK_MS
        }
        if (!sameBoot) return false
        val age = nowElapsed - rec.atElapsed
        // A negative age, or an age of 15 minutes or more, releases the lock. At 899_999 ms it
        // still holds.
        val ageOk = age in 0 until LOCK_MS
        val sessionOk = session != Session.MISSING
        return ageOk && sessionOk
    }

    /**
     * A wall time of zero or less means begin time is unusable, so this never reports a newer
     * install.
     */
    fun installedAfter(lastUpdateTime: Long, atWall: Long): Boolean =
        atWall > 0 && lastUpdateTime > atWall
}
