package kr.co.selraria.order.feature.inquiry

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that scrolls back to the top whenever a non-zero value is emitted. */
internal class ScrollToTopCollector(
    private val scroll: ScrollState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero is ignored; any other value, negative included, resets to the top.
        if (value != 0) scroll.scrollTo(0)
    }
}
