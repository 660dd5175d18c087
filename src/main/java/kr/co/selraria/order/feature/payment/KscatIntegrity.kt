/*
 * Decides whether the installed KSCAT_A package is signed with a pinned certificate. verify reads
 * the package's signing certificates, hashes each with SHA-256, and passes the list to verdictOf,
 * which returns NotInstalled for null, Genuine for the first pinned match, and Tampered otherwise.
 */
package kr.co.selraria.order.feature.payment

import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * KiCat(KSCAT_A) 서명 무결성 판정. 설치된 패키지의 서명 인증서 지문을 고정값과 대조한다.
 */
object KscatIntegrity {
    const val PACKAGE = "com.ksnet.kscat_a"

    /** 배포본 KiCat 서명 인증서 지문(SHA-256 hex, lowercase) */
    private val PINNED = setOf(
        "578f92ba8894721d93833320644600e8757a16f35d47437c84306b6ab8979188",
    )

    sealed interface Verdict {
        data class Genuine(val sha256: String) : Verdict
        data class Tampered(val sha256: String?) : Verdict
        data object NotInstalled : Verdict
    }

    /**
     * verdictOf takes plain strings, so the decision can be checked without a PackageManager.
     */
    fun verify(pm: PackageManager): Verdict = verdictOf(signingDigests(pm))

    /** null=미설치, 빈 리스트=서명 파싱 실패(변조와 동일하게 처리) */
    fun verdictOf(observed: List<String>?): Verdict = when {
        // Matching lowercases each digest, so upper-case hex still matches; an empty list gives
        // Tampered(null).
        observed == null -> Verdict.NotInstalled
        else -> observed
            .firstOrNull { it.lowercase() in PINNED }
            ?.let { Verdict.Genuine(it) }
            ?: Verdict.Tampered(observed.firstOrNull())
    }

    @Suppress("DEPRECATION")
    private fun signingDigests(pm: PackageManager): List<String>? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = pm.getPackageInfo(
                PACKAGE,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo ?: return emptyList()
            // With several signers every current signer is hashed; otherwise the rotation history
            // is, so any pinned certificate in it counts.
            val signers = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            } ?: emptyArray()
            signers.map { sha256Hex(it.toByteArray()) }
        } else {
            val signers = pm.getPackageInfo(
                PACKAGE,
                PackageManager.GET_SIGNATURES,
            ).signatures ?: emptyArray()
            signers.map { sha256Hex(it.toByteArray()) }
        }
    } catch (_: PackageManager.NameNotFoundException) {
        // A missing package maps to null, which verdictOf reports as NotInstalled.
        null
    } catch (_: Exception) {
        // Any other failure yields an empty list, reported as Tampered.
        emptyList()
    }

    /**
     * Each byte becomes two lowercase hex digits, giving the 64-character form used in PINNED.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        }
}
