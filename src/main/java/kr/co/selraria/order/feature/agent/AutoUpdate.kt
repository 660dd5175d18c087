package kr.co.selraria.order.feature.agent

/**
 * 자동업데이트 설치조건 판정 (순수, 안드로이드 의존 없음).
 *
 * 설치 조건: 설치 허용(canInstall) ∧ 결제 비진행(¬paymentInFlight) ∧ (유휴 ∧ ¬hasCart).
 *
 * isForced=긴급 강제설치: 유휴·카트 조건을 면제하고 canInstall/paymentInFlight 게이트는 유지한다.
 *
 * 버전 비교는 versionCode 숫자로 한다(versionName 사전비교는 "2.3.9"<"2.3.10"을 오인).
 * versionCode 미상 시 versionName에서 자리 패딩("2.3.89"→20389)으로 구한다. 파싱
 * 불가면 설치하지 않는다(fail-safe).
 */
object AutoUpdate {
    /** versionName "MAJOR.MINOR.PATCH" → 숫자(자리 패딩). 파싱 불가 null. pre-release는 베이스로. */
    fun versionCodeOf(name: String?): Int? {
        // Everything from the first '-' on is dropped, so "1.2.3-beta" parses as 10203 and no part
        // can be negative.
        val base = name?.trim()?.substringBefore('-') ?: return null
        val parts = base.split('.')
        if (parts.size != 3) return null
        // This `return null` leaves versionCodeOf itself, not just the lambda, on the first
        // non-numeric part.
        val (ma, mi, pa) = parts.map { it.toIntOrNull() ?: return null }
        // Capping minor and patch at 99 keeps the codes from overlapping: 1.0.100 would otherwise
        // equal 1.1.0.
        if (mi !in 0..99 || pa !in 0..99) return null
        return ma * 10_000 + mi * 100 + pa
    }

    fun shouldUpdate(
        currentVersion: String?,
        latestVersion: String?,
        canInstall: Boolean,
        isIdle: Boolean,
        hasCart: Boolean,
        paymentInFlight: Boolean,
        isForced: Boolean = false,
        currentVersionCode: Int? = null,
        latestVersionCode: Int? = null,
    ): Boolean {
        if (!canInstall) return false
        if (paymentInFlight) return false
        // 긴급 강제설치는 유휴·카트 조건을 면제한다.
        if (!isForced && (!isIdle || hasCart)) return false
        val from = currentVersion?.trim().orEmpty()
        val to = latestVersion?.trim().orEmpty()
        // Blank names block the install even when both codes are supplied.
        if (from.isEmpty() || to.isEmpty()) return false
        // A supplied versionCode takes precedence over parsing the name.
        val fromCode = currentVersionCode ?: versionCodeOf(from) ?: return false
        val toCode = latestVersionCode ?: versionCodeOf(to) ?: return false
        // Equal codes give false, so the same version is never reinstalled and no downgrade
        // happens.
        return toCode > fromCode
    }
}
