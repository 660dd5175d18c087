package kr.co.selraria.order.feature.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * 부팅 / 충전 진단의 순수 계산. Android 의존 0 — 단위 테스트 가능.
 *
 * "첫 부팅" 판정 (직전 생존 틱에 기록된 prev 와 현재 now 비교):
 *  1) bootCount 변화              (둘 다 읽히면 이것으로 결정)
 *  2) elapsedRealtime 역행
 *  3) 부팅 wall 좌표 변화          (부팅 wall = now−elapsed. ±2분 임계로 노이즈 배제)
 * prev 가 없으면 first(no_prev), prev 에 부팅 wall 이 없으면 first(no_prev_boot).
 */
object BootReport {

    /** 첫 부팅 여부와 판정 근거 (no_prev / boot_count / elapsed / boot_wall / no_prev_boot). */
    fun firstSinceBoot(prev: Prev?, now: Now): Pair<Boolean, String> = when {
        prev == null -> true to "no_prev"
        // When both boot counts are readable they alone decide, even if elapsed time went backward
        // or the boot wall time shifted.
        now.bootCount != null && prev.bootCount != null ->
            (now.bootCount != prev.bootCount) to "boot_count"
        // 부팅 후 경과시간이 직전 생존 틱보다 작으면 그 사이 재부팅
        prev.lastAliveElapsedMs != null && now.elapsedMs < prev.lastAliveElapsedMs -> true to "elapsed"
        // 마지막 폴백: 부팅 wall 좌표가 없으면 비교 불가 → first
        prev.bootWallMs == null -> true to "no_prev_boot"
        else -> {
            // Boot wall time is wall time minus elapsed time. For example, 10:00:00 minus 1h
            // elapsed gives 09:00:00. Only a drift beyond ±120000 ms counts as a new boot, so
            // small clock adjustments are tolerated.
            val bootWall = now.wallMs - now.elapsedMs
            (abs(bootWall - prev.bootWallMs) > BOOT_WALL_TOLERANCE_MS) to "boot_wall"
        }
    }

    /** 부트 reason raw prop(값들 concat)을 분류 라벨로. 매칭 없으면 other, 값이 없으면 unknown. */
    fun classifyReason(props: Map<String, String>): String {
        // Values are joined and lowercased, so matching is case-insensitive and substring-based.
        // The first matching branch wins, so "reboot,ota" becomes os_update, not reboot_request.
        val r = props.values.joinToString(" ").lowercase()
        return when {
            r.isBlank() -> "unknown"
            "ota" in r || "recovery" in r || "update" in r -> "os_update"
            "panic" in r || "watchdog" in r || "kernel" in r || "hw_reset" in r -> "crash_reset"
            "battery" in r || "undervoltage" in r || "thermal" in r || "low_power" in r -> "power_low"
            "longkey" in r || "long_press" in r || "keys" in r -> "long_press"
            "userrequested" in r || "shell" in r || "adb" in r || "reboot" in r -> "reboot_request"
            "cold" in r || "power_on" in r || "pon" in r || "charger" in r -> "cold_boot"
            else -> "other"
        }
    }

    private val kst = TimeZone.getTimeZone("Asia/Seoul")
    /**
     * A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    private fun fmt(ms: Long): String =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = kst }.format(Date(ms))

    /** 경과시간 텍스트 ("3d5h12m" / "5h12m" / "12m34s"). */
    fun dur(ms: Long): String {
        if (ms < 0) return "-" + dur(-ms)   // 음수는 '-' 접두사로 표시
        val sec = ms / 1000
        return when {
            // 93784000 ms = 93784 s → "1d2h3m". Seconds are dropped once a day or an hour is
            // shown.
            sec >= 86400 -> "${sec / 86400}d${sec % 86400 / 3600}h${sec % 3600 / 60}m"
            sec >= 3600 -> "${sec / 3600}h${sec % 3600 / 60}m"
            else -> "${sec / 60}m${sec % 60}s"
        }
    }

    data class Prev(
        val bootCount: Int?, val bootWallMs: Long?,
        val lastAliveWallMs: Long?, val lastAliveElapsedMs: Long?, // 직전 생존 틱 (시각+경과시간)
        val fingerprint: String?, val lastPower: String?,
        val lastPowerWallMs: Long?,
    )
    data class Battery(
        val levelPct: Int?, val tempDeciC: Int?, val voltageMv: Int?,
        val status: Int?, val plugged: Int?, val health: Int?,
    )
    data class Now(
        val wallMs: Long, val elapsedMs: Long,
        val bootCount: Int?,                 // 안 읽히면 null
        val fingerprint: String,
        val bootProps: Map<String, String>,
        val battery: Battery?,
        val lastExit: String?,
    )

    const val BOOT_WALL_TOLERANCE_MS = 120_000L  // boot-wall same 판정 여유 (±2분)

    /** 배터리 상태 한 줄 텍스트. status/plugged/health 는 BatteryManager 상수값. */
    fun batteryText(b: Battery?): String {
        if (b == null) return "batt=?"
        val st = when (b.status) {
            2 -> "charging"
            3 -> "discharging"
            5 -> "full"
            4 -> "not_charging"
            1 -> "unknown"
            else -> "${b.status}"
        }
        val pl = when (b.plugged) {
            0 -> "none"
            1 -> "ac"
            2 -> "usb"
            4 -> "wireless"
            8 -> "dock"
            else -> "${b.plugged}"
        }
        val hl = when (b.health) {
            2 -> "good"
            3 -> "overheat"
            4 -> "dead"
            5 -> "over_voltage"
            7 -> "cold"
            6 -> "failure"
            1 -> "unknown"
            else -> "${b.health}"
        }
        // Tenths of a degree, so 315 → "31.5C".
        val t = b.tempDeciC?.let { "${it / 10}.${abs(it % 10)}C" } ?: "?C"
        return "batt=${b.levelPct ?: "?"}% $t ${b.voltageMv ?: "?"}mV $st plug=$pl health=$hl"
    }

    /** 부팅 레포트 (subject, name/kind, description) 3-tuple. */
    fun build(prev: Prev?, now: Now): Triple<String, String, String> {
        val (first, by) = firstSinceBoot(prev, now)
        // The reason is classified only on a first boot. Otherwise the label is "same".
        val cls = if (first) classifyReason(now.bootProps) else "same"
        val bootWall = now.wallMs - now.elapsedMs
        val osUpdated = prev != null && prev.fingerprint != null && prev.fingerprint != now.fingerprint

        val desc = buildString {
            append(if (first) "first_since_boot" else "same_boot").append(" by=").append(by)
            append(" cnt=").append(now.bootCount ?: "?")
            append(" up=").append(dur(now.elapsedMs)).append(" bootAt=").append(fmt(bootWall))
            append('\n').append(batteryText(now.battery))

            // 부팅 원인 정보 — first 일 때만 기록
            if (first) {
                if (now.bootProps.isEmpty()) append("\nbootreason=(읽기 못함)")
                else now.bootProps.forEach { (k, v) -> append('\n').append(k).append('=').append(v.take(80)) }
                // This goes on the end of the last prop line (or the "읽기 못함" line), not on its own
                // line.
                append(" cls=").append(cls).append("(추정)")  // prop 문자열 기반 추정 분류
                // 직전 생존 시각과 부팅 사이 간극
                if (prev != null && prev.lastAliveWallMs != null) {
                    // The gap is boot time minus the last alive tick. If the clock moved backward
                    // it can be negative, and dur then shows a '-' prefix.
                    append("\nlastAlive=").append(fmt(prev.lastAliveWallMs))
                        .append(" off~").append(dur(bootWall - prev.lastAliveWallMs))
                }
                if (prev?.lastPower != null) {
                    append("\nlastPower=").append(prev.lastPower)
                    prev.lastPowerWallMs?.let { append('@').append(fmt(it)) }
                }
            }
            // osUpdated is true only when prev and its fingerprint are non-null, so prev is
            // non-null here.
            if (osUpdated) append("\nOS_UPDATED old=").append(prev!!.fingerprint).append(" new=").append(now.fingerprint)
            else if (first) append("\nfp=").append(now.fingerprint)
            now.lastExit?.let { append("\nlastExit=").append(it) }
        }
        // A fingerprint change yields os_update even on the same boot, overriding "same" or the
        // classified reason.
        val kind = if (osUpdated) "os_update" else cls
        return Triple(if (first) "BOOT first" else "BOOT same", "boot_info:${if (first) "first:" else "same:"}$kind", desc)
    }

    /** 플러그/언플러그 이벤트 카드 (subject, tag, description). [connected]=새 상태. */
    fun powerEvent(connected: Boolean, now: Now): Triple<String, String, String> {
        val tag = if (connected) "power:connected" else "power:disconnected"
        val kind = if (connected) "plug_in" else "plug_out"
        return Triple(
            "POWER event",
            tag,
            "$kind at=${fmt(now.wallMs)} up=${dur(now.elapsedMs)} cnt=${now.bootCount ?: "?"}\n${batteryText(now.battery)}",
        )
    }
}
