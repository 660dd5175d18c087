package kr.co.selraria.order.feature.inquiry

/**
 * Pure layout rules for the answered-inquiry history section. The two most recent answered cards
 * are visible by default; any older history scrolls above them.
 */
object InquiryAnswersLayout {

    /** How many answered cards are visible in the viewport before older history must be scrolled. */
    const val VISIBLE_CARDS: Int = 2

    /**
     * The answered history ordered oldest-first for display, by [AnsweredInquiry.createdAt]
     * ascending. Records with equal timestamps keep their input order; an empty timestamp sorts
     * first.
     */
    fun oldestFirst(answers: List<AnsweredInquiry>): List<AnsweredInquiry> =
        answers.withIndex()
            .sortedWith(compareBy<IndexedValue<AnsweredInquiry>> { it.value.createdAt }.thenBy { it.index })
            .map { it.value }

    /**
     * The bounded viewport height that shows [VISIBLE_CARDS] cards, or null when all answers fit
     * and the section can size to content.
     *
     * [cardHeightsPx] are the measured card heights in display order (oldest → newest). When there
     * are more than [VISIBLE_CARDS] cards the heights of the last [VISIBLE_CARDS] are summed. Also
     * null when one of those heights is not positive (not measured yet).
     */
    fun viewportHeightPx(cardHeightsPx: List<Int>): Int? {
        // Two or fewer cards give null, so the section sizes to content, matching scrollsInside.
        if (cardHeightsPx.size <= VISIBLE_CARDS) return null
        // Display order is oldest first, so these are the two newest cards.
        val window = cardHeightsPx.takeLast(VISIBLE_CARDS)
        // An unmeasured card would shrink the viewport, so wait for real heights.
        if (window.any { it <= 0 }) return null
        // For heights [120, 80, 100] this gives 80 + 100 = 180.
        return window.sum()
    }

    /** True when there is more answered history than fits, so the content scrolls inside the viewport. */
    fun scrollsInside(count: Int): Boolean = count > VISIBLE_CARDS
}
