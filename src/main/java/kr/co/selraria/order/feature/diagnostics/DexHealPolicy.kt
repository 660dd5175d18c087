package kr.co.selraria.order.feature.diagnostics

import kotlin.math.abs

/**
 * dex 손상(VerifyError 류) 자가 치유 판정 (순수, 안드로이드 의존 없음).
 *
 * 같은 버전이 건강하게 돌던 뒤 재부팅을 거쳐 VerifyError 류 다운이 반복되면, 설치본을 다시 설치해
 * 손상된 dex/oat를 새로 만들게 한다. 결제 화면이나 결제 중에는 하지 않고, 버전마다 시도 횟수를 묶는다.
 */
object DexHealPolicy {

    enum class StartMode {
        /** dex 손상 다운이 아니거나 치유 대상이 아니다 — 아무것도 하지 않는다. */
        NONE,
        /** 자기 재설치가 꺼져 있다 — 보고만 한다. */
        REPORT_ONLY,
        /** 치유 조건을 보고 재설치한다. */
        HEAL,
    }

    /** 다운 이력을 보는 창. */
    const val HISTORY_WINDOW_MS: Long = 24L * 60 * 60 * 1000
    /** 창 안에 이만큼 dex 손상 다운이 쌓이면 치유 대상. */
    const val HEAL_AFTER_CRASHES = 2
    /** 이력 보관 상한. */
    const val HISTORY_MAX = 20
    /** 같은 버전 치유 시도 상한(창 안). */
    const val MAX_ATTEMPTS_PER_VERSION = 2
    /** 결제 표시가 남아 있어도 이보다 오래됐으면 결제가 끝난 것으로 본다. */
    const val PAYING_STALE_MS: Long = 30 * 60_000L
    /** 부팅 시각 비교 여유. */
    const val BOOT_WALL_SLACK_MS: Long = 120_000L

    private val DEX_MARKERS = listOf("VerifyError", "ClassFormatError", "IncompatibleClassChangeError")
    private val PAYMENT_SCREENS = listOf("pay", "phone", "checkout", "kscat")

    data class Attempt(val atMs: Long, val versionCode: Int)

    /**
     * Order matters: a crash that is not dex corruption is NONE even when disabled, a disabled
     * heal still reports, and HEAL needs all three conditions.
     */
    fun startMode(enabled: Boolean, dexCorrupt: Boolean, healWould: Boolean): StartMode = when {
        !dexCorrupt -> StartMode.NONE
        !enabled -> StartMode.REPORT_ONLY
        healWould -> StartMode.HEAL
        else -> StartMode.NONE
    }

    /**
     * 같은 버전([curVer])이 건강하게 돈 기록이 있고, 그 뒤로 재부팅이 있었는가.
     * 부팅 횟수를 양쪽 다 읽을 수 있으면 그것으로, 아니면 부팅 시각으로 비교한다.
     */
    fun rebootedSinceHealthyRun(
        okVer: Int?,
        okBootCount: Int?,
        okBootWall: Long?,
        curVer: Int,
        bootCount: Int?,
        bootWall: Long,
    ): Boolean {
        if (okVer == null || okVer != curVer) return false
        // Boot counts decide when both are known. A different count means a reboot and an equal
        // count means none, whatever the wall times say.
        if (okBootCount != null && bootCount != null) return okBootCount != bootCount
        // With no recorded boot time there is nothing to compare, so no reboot is assumed.
        val okWall = okBootWall ?: return false
        // Differences within the slack count as the same boot. For example, 90 s apart is the same
        // boot and 3 min apart is a reboot.
        return abs(bootWall - okWall) > BOOT_WALL_SLACK_MS
    }

    /**
     * 지금 재설치를 시작해도 되는가: 건강한 실행 뒤 재부팅이 있었고, 다운 화면이 결제 화면이 아니고,
     * 결제 중이 아니며(기록이 없으면 안 됨, 오래된 결제 표시는 끝난 것으로 본다) 지금 결제가 진행 중이 아닐 때.
     */
    fun startHealAllowed(
        rebooted: Boolean,
        screen: String?,
        paying: Boolean?,
        payingAt: Long?,
        inFlight: Boolean,
        now: Long,
    ): Boolean {
        if (!rebooted || inFlight) return false
        if (isPaymentScreen(screen)) return false
        return when (paying) {
            false -> true
            // A payment flag with no timestamp never goes stale. A flag set 31 min ago passes and
            // one set 29 min ago blocks.
            true -> payingAt != null && now - payingAt >= PAYING_STALE_MS
            // An unknown payment state blocks the heal.
            null -> false
        }
    }

    /** 다운 기록이 dex 손상 류(VerifyError 등)인가. */
    fun isDexCorruptionCrash(text: String?): Boolean =
        text != null && DEX_MARKERS.any { text.contains(it) }

    /** "t1,t2,..." 이력을 읽는다. 읽을 수 없는 항목은 버린다. */
    fun parse(text: String?): List<Long> =
        text?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()

    /** 창 밖(또는 미래) 항목을 버리고 최근 [HISTORY_MAX]개만 남긴다. */
    fun prune(history: List<Long>, now: Long): List<Long> =
        history.filter { it <= now && now - it < HISTORY_WINDOW_MS }.sorted().takeLast(HISTORY_MAX)

    /**
     * 다운 기록에서 마지막 화면을 읽는다. 요약(`screen=이름`)과 크래시 파일(`마지막 화면: 이름`)을
     * 모두 읽는다. 모르면 null.
     */
    fun crashScreen(text: String?): String? {
        if (text == null) return null
        val fromSummary = Regex("""screen=(\S+)""").find(text)?.groupValues?.get(1)
        val fromFile = Regex("""마지막 화면: (.+)""").find(text)?.groupValues?.get(1)?.trim()
        // A summary match wins over the file line. The placeholders "?" and "(모름)" count as
        // unknown.
        return (fromSummary ?: fromFile)?.takeIf { it.isNotBlank() && it != "?" && it != "(모름)" }
    }

    /** 결제 흐름 화면인가(결제·전화번호 입력·결제 진행). */
    fun isPaymentScreen(screen: String?): Boolean {
        val s = screen?.lowercase() ?: return false
        // This is a prefix match on the lowercased name, so names such as "PaymentResult" or
        // "checkoutDone" also count.
        return PAYMENT_SCREENS.any { s.startsWith(it) }
    }

    /** 창 안의 다운이 [HEAL_AFTER_CRASHES] 이상이고, 이 버전 치유 시도가 상한 미만이면 치유한다. */
    fun shouldHeal(history: List<Long>, attempts: List<Attempt>, ver: Int, now: Long): Boolean {
        val recent = prune(history, now)
        if (recent.size < HEAL_AFTER_CRASHES) return false
        // Only this version's attempts from the last 24 h count, and future-dated ones are
        // ignored. With a limit of 2, a third attempt is refused.
        val tried = attempts.count { it.versionCode == ver && it.atMs <= now && now - it.atMs < HISTORY_WINDOW_MS }
        return tried < MAX_ATTEMPTS_PER_VERSION
    }

    /** "시각:버전,..." 을 읽는다. */
    fun parseAttempts(text: String?): List<Attempt> =
        text?.split(',')?.mapNotNull { item ->
            val parts = item.trim().split(':')
            // Malformed items are skipped one by one rather than failing the whole list.
            if (parts.size != 2) return@mapNotNull null
            val at = parts[0].toLongOrNull() ?: return@mapNotNull null
            val ver = parts[1].toIntOrNull() ?: return@mapNotNull null
            Attempt(at, ver)
        } ?: emptyList()

    /** 최근 [HISTORY_MAX]개를 "시각:버전,..." 으로 쓴다. */
    fun formatAttempts(attempts: List<Attempt>): String =
        attempts.takeLast(HISTORY_MAX).joinToString(",") { "${it.atMs}:${it.versionCode}" }

    /** 바이너리(tombstone)에서 4자 이상 이어진 출력 가능한 ASCII 구간만 뽑아 줄로 잇는다. */
    fun printableRuns(bytes: ByteArray, minRun: Int = 4): String {
        val out = StringBuilder()
        val run = StringBuilder()
        fun flush() {
            if (run.length >= minRun) out.append(run).append('\n')
            run.setLength(0)
        }
        for (b in bytes) {
            // Masking maps bytes to 0..255. Anything outside printable ASCII and tab ends the
            // current run.
            val c = b.toInt() and 0xFF
            if (c in 0x20..0x7E || c == '\t'.code) run.append(c.toChar()) else flush()
        }
        // Flush the final run, which has no terminating byte.
        flush()
        return out.toString()
    }

    /** 건강한 실행을 기록할지: 기록된 버전보다 낮은 버전(다운그레이드)은 덮어쓰지 않는다. */
    fun shouldRecordHealthy(stored: Int, cur: Int): Boolean = cur > 0 && cur >= stored
}
