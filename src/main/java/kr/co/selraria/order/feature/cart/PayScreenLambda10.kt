package kr.co.selraria.order.feature.cart

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one payScreenContent call, so the call can run later as a composable
 * body that takes a Composer and change flags.
 */
class PayScreenLambda10(
    private val items: List<PayGroup>,
    private val timeMillis: Long,
    private val deadlineMillis: Long?,
    private val isExpress: Boolean,
    private val serverEta: ServerEta?,
    private val isMember: Boolean,
    private val message: String?,
    private val onQuantityChange: (PayGroup, Int) -> Unit,
    private val onRemove: (PayLine) -> Unit,
    private val onBack: () -> Unit,
    private val onSubmit: () -> Unit,
    private val onOrder: () -> Unit,
    private val onSelect: (String, Int) -> Unit,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val onItemRemove: (PayLine) -> Unit,
    private val title: String,
    private val count: Int,
    private val index: Int,
    private val total: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        // The caller's changed flags pass through untouched, so payScreenContent makes its own
        // skip decisions. onOrder is handed over as msgOrder.
        payScreenContent(
            items = items,
            timeMillis = timeMillis,
            deadlineMillis = deadlineMillis,
            isExpress = isExpress,
            serverEta = serverEta,
            isMember = isMember,
            message = message,
            onQuantityChange = onQuantityChange,
            onRemove = onRemove,
            onBack = onBack,
            onSubmit = onSubmit,
            msgOrder = onOrder,
            onSelect = onSelect,
            enabled = enabled,
            visible = visible,
            onItemRemove = onItemRemove,
            title = title,
            count = count,
            index = index,
            total = total,
            composer = composer,
            changed = changed,
        )
    }
}
