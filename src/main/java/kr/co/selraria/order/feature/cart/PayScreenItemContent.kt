package kr.co.selraria.order.feature.cart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Renders the row at one index as a GroupCard. Removing a line only stores it in pendingRemove.
 */
class PayScreenItemContent(
    private val items: List<PayGroup>,
    private val onQuantityChange: Function2<PayGroup, Int, Unit>,
    private val title: (Any?, Any?) -> Unit,
    private val pendingRemove: MutableState<PayLine?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 carry the scope state. When the caller left them unset, the composer is asked:
        // 4 means changed, 2 means same.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // Bits 0x30 do the same for index: 32 means changed, 16 means same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip when neither the scope nor the index changed.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // index must fall inside items, or this throws.
            val group = items[index]
            // Each startReplaceGroup needs a matching endReplaceGroup on the same path, or group
            // structure goes out of step.
            composer.startReplaceGroup(128564829)
            composer.startReplaceGroup(1666720655)
            // Remembered so the remove callback keeps its identity across recompositions.
            var onRemove = composer.rememberedValue()
            if (onRemove == Composer.Empty) {
                onRemove = { line: PayLine -> pendingRemove.value = line }
                composer.updateRememberedValue(onRemove)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            GroupCard(
                group = group,
                onQuantityChange = onQuantityChange,
                onRemove = onRemove as (PayLine) -> Unit,
                title = title,
                composer = composer,
                changed = 384,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
