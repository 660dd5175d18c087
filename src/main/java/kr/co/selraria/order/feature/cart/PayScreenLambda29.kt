package kr.co.selraria.order.feature.cart

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one payScreenFooter call, so the call can run later as a composable
 * body.
 */
class PayScreenLambda29(
    private val timeMillis: Long,
    private val deadlineMillis: Long?,
    private val isExpress: Boolean,
    private val estimate: ArrivalEstimate?,
    private val count: Int,
    private val isMember: Boolean,
    private val enabled: Boolean,
    private val message: String?,
    private val onBack: () -> Unit,
    private val onSelect: (String, Int) -> Unit,
    private val isLoading: Boolean,
    private val visible: Boolean,
    private val onItemRemove: (PayLine) -> Unit,
    private val title: String,
    private val index: Int,
    private val total: Int,
    private val extra: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        // onSelect, not onBack, fills msgOrder. Reordering these named arguments would route a
        // different callback there.
        payScreenFooter(
            timeMillis = timeMillis,
            deadlineMillis = deadlineMillis,
            isExpress = isExpress,
            estimate = estimate,
            count = count,
            isMember = isMember,
            enabled = enabled,
            message = message,
            onBack = onBack,
            msgOrder = onSelect,
            isLoading = isLoading,
            visible = visible,
            onItemRemove = onItemRemove,
            title = title,
            index = index,
            total = total,
            extra = extra,
            composer = composer,
            changed = changed,
        )
    }
}
