package kr.co.selraria.order.feature.search

import java.util.Locale
import kotlin.math.floor

/**
 * Pure animation/spec math for the search voice UI, kept free of Compose types.
 * Compose only draws what this computes.
 */
object MicVisualRule {
    /** CTA/icon/spacer/text geometry. */
    const val BUTTON_HEIGHT_DP = 54
    const val PAD_H_DP = 20
    const val ICON_DP = 24
    const val GAP_DP = 14
    const val ICON_TEXT_GAP_DP = 9
    const val TEXT_SP = 17
    /** Search bar CTA height. */
    const val SEARCH_BAR_HEIGHT_DP = BUTTON_HEIGHT_DP
    /** Concentric pulse rings. */
    const val RING_COUNT = 2
    /** Scale a ring gains by the end of its phase: BASE plus LEVEL × level. */
    const val RING_BASE_GROW = 0.40f
    const val RING_LEVEL_GROW = 0.25f
    /** Pulse period in milliseconds. */
    const val PULSE_PERIOD_MS = 1400
    /** Ring alpha at phase 0. */
    const val RING_START_ALPHA = 0.32f

    /** Localized CTA caption for the button; Korean unless the language is English, Japanese or Chinese. */
    fun label(lang: String): String {
        // Locale.ROOT keeps lowercasing independent of the device's default locale.
        val lower = lang.lowercase(Locale.ROOT)
        return when {
            lower.startsWith("en") -> "AI Voice Search"
            lower.startsWith("ja") -> "AI音声検索"
            // Traditional script is used when the tag contains tw, hant, hk or mo, for example
            // zh-TW or zh-Hant. Other tags get simplified script.
            lower.startsWith("zh") ->
                if (!lower.contains("tw") && !lower.contains("hant") && !lower.contains("hk") && !lower.contains("mo")) "AI语音搜索"
                else "AI語音搜尋"
            else -> "AI 음성검색"
        }
    }

    fun state(listening: Boolean, micOpen: Boolean): MicVisualState =
        if (!listening) MicVisualState.Idle
        else if (!micOpen) MicVisualState.Prompting
        else MicVisualState.Listening

    /** rmsdB → normalized 0..1 (divided by 10, clamped); NaN and infinite give 0. */
    fun level(rmsdB: Float): Float = when {
        // NaN would pass through coerceIn unchanged, so it is mapped to 0 first. Infinity also
        // gives 0 rather than 1.
        rmsdB.isNaN() || rmsdB.isInfinite() -> 0f
        else -> (rmsdB / 10f).coerceIn(0f, 1f)
    }

    /**
     * Wrapped per-ring phase in 0..1: `(phase + i/count) mod 1`, so rings are evenly staggered
     * across the pulse period. Floored so a negative input still wraps into the unit interval.
     */
    fun ringPhase(phase: Float, i: Int): Float {
        // With 2 rings and phase 0.7, ring 1 sits at 1.2, which wraps to 0.2.
        val staggered = phase + i.toFloat() / RING_COUNT
        return staggered - floor(staggered)
    }

    /**
     * Ring scale for wrapped phase [ringPhase] (0..1) at [level] (0..1). 1.0 at phase 0, growing
     * with phase up to 1 + BASE + LEVEL × level.
     */
    fun ringScale(ringPhase: Float, level: Float): Float =
        1f + ringPhase.coerceIn(0f, 1f) * (RING_BASE_GROW + RING_LEVEL_GROW * level.coerceIn(0f, 1f))

    /** Ring alpha: full at phase 0, fading linearly to 0 by phase 1. */
    fun ringAlpha(ringPhase: Float): Float = (1f - ringPhase.coerceIn(0f, 1f)) * RING_START_ALPHA

    /** How far a ring reaches past the button edge, in dp. */
    fun ringOutsetDp(ringPhase: Float, level: Float): Float {
        // The ring grows on both sides, hence the half. At full phase and level, 0.65 × 54 / 2 =
        // 17.55 dp.
        return (ringScale(ringPhase, level) - 1f) * BUTTON_HEIGHT_DP / 2f
    }
}
