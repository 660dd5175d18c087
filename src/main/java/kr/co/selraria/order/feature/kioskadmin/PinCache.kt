/*
 * Keeps a salted PBKDF2 hash of the admin PIN in private shared preferences, so the PIN can be
 * checked without the server, along with a count of consecutive failed checks. remember stores a
 * fresh salt and hash and zeroes the count. verify re-derives the hash with the stored salt,
 * compares it, and then resets or raises the count, which offlineLocked compares against the limit
 * of 5.
 */
package kr.co.selraria.order.feature.kioskadmin

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 키오스크 측 PIN 검증 캐시. **평문은 어디에도 저장하지 않는다** —
 * PBKDF2 로 파생한 해시와 솔트만 저장한다.
 */
class PinCache(context: Context) {

    private val prefs = context.getSharedPreferences("selraria_pin", Context.MODE_PRIVATE)
    private val maxOfflineAttempts = 5

    val hasCache: Boolean
        get() = prefs.getString(KEY_HASH, null) != null

    /** 클라 자체 오프라인 5회 시도 제한 도달 여부. */
    val offlineLocked: Boolean
        get() = prefs.getInt(KEY_FAILS, 0) >= maxOfflineAttempts

    /** 새 솔트로 PIN 을 파생해 저장하고 실패 횟수를 초기화한다. */
    fun remember(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Salt, hash and count go in one editor, so a single apply writes them together.
        prefs.edit()
            .putString(KEY_SALT, salt.toB64())
            .putString(KEY_HASH, derive(pin, salt))
            .putInt(KEY_FAILS, 0)
            .apply()
    }

    /** @return true 일치 / false 불일치(실패 카운팅) / null 캐시 없음(오프라인 검증 불가). */
    fun verify(pin: String): Boolean? {
        // A missing salt or hash yields null, meaning no cache, and leaves the count untouched.
        val salt = prefs.getString(KEY_SALT, null)?.fromB64() ?: return null
        val stored = prefs.getString(KEY_HASH, null) ?: return null
        val ok = constantTimeEquals(derive(pin, salt), stored)
        // With the count at 4, one wrong PIN makes it 5 and offlineLocked turns true; verify does
        // not check the lock itself.
        prefs.edit().putInt(KEY_FAILS, if (ok) 0 else prefs.getInt(KEY_FAILS, 0) + 1).apply()
        return ok
    }

    fun clearFailures() = prefs.edit().putInt(KEY_FAILS, 0).apply()

    private fun derive(pin: String, salt: ByteArray): String {
        // A 256-bit key gives 32 bytes, which NO_WRAP Base64 turns into 44 characters.
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return bytes.toB64()
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // Every character difference is ORed in without an early return, so the loop runs the full
        // length whether or not the strings match.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    private fun ByteArray.toB64() = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.fromB64() = Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        const val KEY_SALT = "pin_salt"
        const val KEY_HASH = "pin_hash"
        const val KEY_FAILS = "pin_offline_fails"
        const val ITERATIONS = 120_000
    }
}
