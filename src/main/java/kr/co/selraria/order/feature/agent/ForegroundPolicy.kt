package kr.co.selraria.order.feature.agent

/**
 * Agent 전면 감시 루프의 **순수 판정/상태머신**.
 *
 * 안드로이드 의존이 없는 순수 object — 루프 자체는 서비스가 돌리고, 분기/카운터 규칙은 여기 둔다.
 */
object ForegroundPolicy {

    // 권한 요청 화면 — 즉시 복귀하지 않고 PERMISSION_THRESHOLD 틱 동안 유예.
    val PERMISSION_PACKAGES: Set<String> = setOf(
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
    )

    val INSTALLER_PACKAGES: Set<String> = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.miui.packageinstaller",
        "com.sec.android.app.packageinstaller",
        "com.lge.packageinstaller",
        "com.huawei.packageinstaller",
        "com.android.vending",
    )

    const val PKG_KSCAT = "com.ksnet.kscat_a"
    const val PKG_SYSTEMUI = "com.android.systemui"

    /**
     * At INTERVAL_MS of 2000, permission screens get 15 ticks (about 30 s), system UI gets 5
     * (about 10 s), and other apps get 2 (about 4 s).
     */
    const val PERMISSION_THRESHOLD = 15
    const val TRANSIENT_THRESHOLD = 5
    const val AWAY_THRESHOLD = 2

    /** 폴링 간격 (ms). */
    const val INTERVAL_MS = 2000L

    data class Counters(
        val away: Int = 0,
        val transient: Int = 0,
        val permission: Int = 0,
    )

    /** 한 틱의 판정 — 카운터를 소진했으면 복귀 발동 + 리셋. */
    data class Step(val counters: Counters, val bringBack: Boolean)

    /**
     * A null package counts as OURS, so an unknown foreground resets every counter. Payment and
     * installer screens are checked first and are never pulled back.
     */
    fun verdictFor(pkg: String?, ownPackage: String): ForegroundVerdict = when {
        pkg == null || pkg == ownPackage -> ForegroundVerdict.OURS
        pkg == PKG_KSCAT -> ForegroundVerdict.BUSY        // 카드 단말기 — 결제 중, 복귀 금지
        pkg in INSTALLER_PACKAGES -> ForegroundVerdict.BUSY // 설치 화면 — 복귀 금지
        pkg == PKG_SYSTEMUI -> ForegroundVerdict.TRANSIENT
        pkg in PERMISSION_PACKAGES -> ForegroundVerdict.PERMISSION
        else -> ForegroundVerdict.AWAY
    }

    /**
     * 한 틱 — 관측 분류로 카운터를 갱신. 소진 시 즉시 리셋 후 bringBack=true.
     * OURS/BUSY 는 전부 리셋, 그 외는 해당 클래스 카운터를 증가시키고 나머지는 0 으로 둔다.
     */
    fun step(verdict: ForegroundVerdict, counters: Counters): Step = when (verdict) {
        // Any OURS or BUSY tick restarts every grace period from zero.
        ForegroundVerdict.OURS, ForegroundVerdict.BUSY ->
            Step(Counters(), bringBack = false)
        ForegroundVerdict.AWAY -> {
            val next = counters.away + 1
            // Counters reset on firing, so another bring-back needs a full new run of ticks.
            if (next >= AWAY_THRESHOLD) Step(Counters(), bringBack = true)
            else Step(counters.copy(away = next, transient = 0, permission = 0), bringBack = false)
        }
        // Changing class zeroes the other counters, so alternating screens never add up.
        ForegroundVerdict.TRANSIENT -> {
            val next = counters.transient + 1
            if (next >= TRANSIENT_THRESHOLD) Step(Counters(), bringBack = true)
            else Step(counters.copy(away = 0, transient = next, permission = 0), bringBack = false)
        }
        ForegroundVerdict.PERMISSION -> {
            val next = counters.permission + 1
            if (next >= PERMISSION_THRESHOLD) Step(Counters(), bringBack = true)
            else Step(Counters(permission = next), bringBack = false)
        }
    }
}
