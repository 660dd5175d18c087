package kr.co.selraria.order.feature.cart

/**
 * Client-side best-effort prep-time estimate derived from the cart's groups. We never invent a
 * number: unknown parts stay unknown rather than producing a fabricated exact value.
 */
internal sealed interface PrepEstimate {
    /** Every store has a numeric prepMinutes → a single upper bound (the largest of them). */
    data class Exact(val minutes: Int) : PrepEstimate

    /** Some store has no prepMinutes → the largest known value, as a lower bound. */
    data class AtLeast(val minutes: Int) : PrepEstimate

    /** No groups, or no carted store reported a prepMinutes. */
    data object Unknown : PrepEstimate

    companion object {
        /** Pure derivation from the cart's groups (each carries a nullable prepMinutes). */
        fun of(groups: List<PayGroup>): PrepEstimate {
            if (groups.isEmpty()) return Unknown
            val known = groups.mapNotNull { it.preparationMinutes }
            // Groups exist but all report null, so the result is Unknown, not zero.
            val maxKnown = known.maxOrNull() ?: return Unknown
            // E.g. 10, 25 gives Exact(25); 10, null, 25 gives AtLeast(25).
            return if (known.size == groups.size) Exact(maxKnown) else AtLeast(maxKnown)
        }
    }
}
