package kr.co.selraria.order.core.notify

import kotlin.math.PI
import kotlin.math.sin

/** 알림 멜로디 음색 — [GuestChime] 이 Android `AudioTrack` 으로 재생한다. */
object ChimeTone {
    /** 한 음: 주파수(Hz) · 재생 길이(ms) · gap(ms, 다음 음 전 무음). */
    data class Note(val freq: Float, val durationMs: Int, val gapMs: Long)

    const val SAMPLE_RATE = 44_100

    /** 기본 알림 멜로디 — E5(659.25) → C5(523.25). */
    val NOTES = listOf(
        Note(freq = 659.25f, durationMs = 200, gapMs = 20),
        Note(freq = 523.25f, durationMs = 420, gapMs = 0),
    )

    /** 전체 재생 길이(ms) — 음들의 길이 + gap 의 합. */
    val totalMillis: Long = NOTES.sumOf { it.durationMs + it.gapMs }

    private const val ATTACK_MS = 6
    private const val DECAY_POWER = 1.6
    const val VOLUME = 0.34f

    /** 한 음의 16-bit PCM. 짧은 어택 후 멱감쇠. */
    fun samples(note: Note, volume: Float = VOLUME): ShortArray {
        // Sample count for the note: 200 ms gives 200 × 44100 / 1000 = 8820 samples, and 420 ms
        // gives 18522.
        val n = note.durationMs * SAMPLE_RATE / 1000
        // The 6 ms attack is 264 samples. It is capped at a quarter of the note and kept at least
        // 1, so the attack division below never divides by zero.
        val attack = (ATTACK_MS * SAMPLE_RATE / 1000).coerceAtMost(n / 4).coerceAtLeast(1)
        val out = ShortArray(n)
        for (i in 0 until n) {
            val env = if (i < attack) {
                i.toDouble() / attack
            } else {
                (1.0 - (i - attack).toDouble() / (n - attack)).let { Math.pow(it, DECAY_POWER) }
            }
            val sample = sin(2.0 * PI * note.freq * i / SAMPLE_RATE) * env * volume
            // The sine, the envelope and the default volume 0.34 each have magnitude at most 1, so
            // the product times MAX_VALUE fits in a Short.
            out[i] = (sample * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }
}
