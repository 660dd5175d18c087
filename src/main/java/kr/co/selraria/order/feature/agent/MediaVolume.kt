package kr.co.selraria.order.feature.agent

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * 미디어 음량 규칙 — 진단 보고, 켜질 때 음소거 해제, 원격 음량(0~100) 환산.
 */
object MediaVolume {
    /** 켜질 때 음량이 0이면 올릴 목표(최대 대비 %). */
    const val BOOT_RAISE_PERCENT = 60

    /**
     * Volatile so a provider set on the UI thread is seen by the diagnostics reader.
     */
    @Volatile
    var reportProvider: (() -> String)? = null

    /**
     * Process-wide flag. It resets only when the process restarts.
     */
    private val bootRaiseClaimed = AtomicBoolean(false)

    /** 예: `vol=7/15`. */
    fun report(vol: Int, max: Int): String = "vol=$vol/$max"

    /** 켜질 때 음량 올리기를 이 프로세스에서 한 번만 허락한다. 처음 부른 쪽만 true. */
    fun claimBootRaise(): Boolean = bootRaiseClaimed.compareAndSet(false, true)

    /** 음량이 0일 때만 올릴 목표 음량(최소 1). 이미 소리가 나거나 최대를 모르면 null. */
    fun bootRaiseTarget(vol: Int, max: Int): Int? {
        // A volume that is already audible is left alone. A max of zero or below cannot be scaled.
        if (vol > 0 || max <= 0) return null
        // Example: max 15 gives 9. Max 1 gives 0.6, which rounds to 1. The target is never 0.
        return (max * BOOT_RAISE_PERCENT / 100.0).roundToInt().coerceIn(1, max)
    }

    /** 0~100 음량 단계를 스트림 음량 단계(0~[max])로 환산한다. */
    fun levelToIndex(level0to100: Int, max: Int): Int {
        // An unknown or zero max maps every level to 0.
        if (max <= 0) return 0
        // Example: level 50 with max 15 gives 7.5, which rounds to 8. Level 150 is clamped to 100
        // and gives 15.
        return (level0to100.coerceIn(0, 100) * max / 100.0).roundToInt().coerceIn(0, max)
    }

    /** 비어 있지 않은 조각만 공백으로 잇는다. 하나도 없으면 null. */
    fun joinDetail(vararg parts: String?): String? =
        parts.filterNot { it.isNullOrBlank() }.joinToString(" ").ifEmpty { null }
}
