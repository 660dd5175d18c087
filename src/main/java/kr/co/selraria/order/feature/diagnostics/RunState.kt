package kr.co.selraria.order.feature.diagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.io.File

/**
 * 다음 기동에서 읽을 수 있도록 마지막 화면, 결제 진행 여부, 마지막으로 건강했던 실행의 정보를
 * SharedPreferences에 남긴다.
 */
object RunState {

    const val HEALTHY_ALIVE_MS = 60000L

    private const val PREFS = "nuru_run_state"
    private const val K_SCREEN = "screen"
    private const val K_PAYING = "paying"
    private const val K_PAYING_AT = "paying_at"

    // 마지막으로 건강하다고 기록된 실행의 버전, 부팅 횟수, 부팅 시각.
    private const val K_OK_VER = "ok_ver"
    private const val K_OK_BOOT_COUNT = "ok_boot_count"
    private const val K_OK_BOOT_WALL = "ok_boot_wall"

    const val START_SCREEN = "(start)"

    private const val UNKNOWN_FILE = "nuru_pay_unknown"

    data class Snapshot(
        val screen: String? = null,
        val paying: Boolean? = null,
        val payingAt: Long? = null,
        val okVersion: Int? = null,
        val okBootCount: Int? = null,
        val okBootWall: Long? = null,
    )

    // 결제 상태 기록이 한 번이라도 커밋되지 못했으면 true가 된다.
    @Volatile
    var payRecordFailed: Boolean = false
        private set

    @Volatile
    private var ctx: Context? = null

    fun load(c: Context): Snapshot = runCatching {
        val p = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        Snapshot(
            screen = p.getString(K_SCREEN, null),
            okVersion = p.getInt(K_OK_VER, -1).takeIf { it > 0 },
            okBootCount = p.getInt(K_OK_BOOT_COUNT, -1).takeIf { it >= 0 },
            okBootWall = p.getLong(K_OK_BOOT_WALL, -1L).takeIf { it > 0 },
        ).copy(
            // 모름 마커 파일이 있으면 결제 여부는 모른다(null)로 읽는다.
            paying = payingFromRecord(
                p.takeIf { it.contains(K_PAYING) }?.getBoolean(K_PAYING, true),
                unknownFile(c).exists(),
            ),
            payingAt = p.getLong(K_PAYING_AT, -1L).takeIf { it > 0 },
        )
    }.getOrDefault(Snapshot())

    fun onProcessStart(c: Context) {
        ctx = c.applicationContext
        runCatching {
            val p = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An existing paying value is left untouched, so a payment still marked in progress
            // stays visible to the next load.
            p.edit().putString(K_SCREEN, START_SCREEN).run {
                // 결제 마커가 없으면 미결제(false)로 함께 기록한다.
                if (!p.contains(K_PAYING)) {
                    putBoolean(K_PAYING, false).putLong(K_PAYING_AT, System.currentTimeMillis())
                } else this
            }.commit()
        }
        // HEALTHY_ALIVE_MS 동안 살아남은 실행을 건강한 실행으로 기록한다.
        runCatching { Handler(Looper.getMainLooper()).postDelayed({ markHealthy() }, HEALTHY_ALIVE_MS) }
    }

    fun noteScreen(name: String) {
        val c = ctx ?: return
        runCatching {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_SCREEN, name).commit()
        }
        markHealthy()
    }

    /**
     * 결제 진행 여부를 동기 커밋으로 기록하고, 커밋 결과에 따라 모름 마커 파일을 두거나 지운다.
     * 커밋 성공 여부를 돌려준다.
     */
    fun setPaying(paying: Boolean): Boolean {
        // Before onProcessStart this returns false without touching the marker or payRecordFailed.
        val c = ctx ?: return false
        val committed = runCatching {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(K_PAYING, paying).putLong(K_PAYING_AT, System.currentTimeMillis()).commit()
        }.getOrDefault(false)
        runCatching {
            val marker = unknownFile(c)
            // A failed commit leaves the marker, so the next load reports the payment state as
            // unknown instead of trusting an older stored value.
            when (markerAfterWrite(paying, committed)) {
                true -> {
                    marker.parentFile?.mkdirs()
                    marker.writeText(System.currentTimeMillis().toString())
                }
                false -> if (marker.exists()) marker.delete()
                null -> Unit
            }
        }
        // Nothing shown ever resets this flag to false.
        if (!committed) payRecordFailed = true
        return committed
    }

    private fun unknownFile(c: Context): File =
        File(c.applicationContext.noBackupFilesDir, UNKNOWN_FILE)

    /**
     * 커밋이 실패하면 모름 마커를 둔다(true), 미결제 커밋이 성공하면 마커를 지운다(false),
     * 결제 중 커밋이 성공하면 마커를 그대로 둔다(null).
     */
    fun markerAfterWrite(paying: Boolean, committed: Boolean): Boolean? =
        if (!committed) true else if (!paying) false else null

    @Volatile
    private var healthyMarked = false

    /** 건강한 실행을 한 번만 기록한다. */
    fun markHealthy() {
        if (healthyMarked) return
        val c = ctx ?: return
        // The flag is set before the write, so the delayed call and noteScreen record at most
        // once; a failed write is not retried.
        healthyMarked = true
        runCatching {
            val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 20389: 건강한 실행으로 기록하는 앱 버전
            if (DexHealPolicy.shouldRecordHealthy(p.getInt(K_OK_VER, -1), 20389)) {
                // A missing boot count is stored as -1, which load reads back as null.
                p.edit().putInt(K_OK_VER, 20389).putInt(K_OK_BOOT_COUNT, bootCount(c) ?: -1)
                    .putLong(K_OK_BOOT_WALL, bootWall()).commit()
            }
        }
    }

    fun bootCount(c: Context): Int? = runCatching {
        Settings.Global.getInt(c.contentResolver, "boot_count")
    }.getOrNull()

    // 현재 부팅이 시작된 벽시계 시각.
    fun bootWall(): Long =
        System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** 모름 마커가 있으면 null, 없으면 저장된 값을 그대로 돌려준다. */
    fun payingFromRecord(stored: Boolean?, unknownMarker: Boolean): Boolean? =
        if (unknownMarker) null else stored
}
