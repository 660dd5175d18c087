/*
 * Stores every argument of one payScreenContent call in private fields and replays them unchanged
 * whenever the instance is invoked from a composable. pendingRemove is a MutableState object
 * handed on as is, so the caller and the rendered content share that same state.
 */
package kr.co.selraria.order.feature.cart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Holds every argument of one payScreenContent call, so the call can run later as a composable
 * body.
 */
class PayScreenContentBody(
    private val groups: List<PayGroup>,
    private val validationMessage: String?,
    private val busy: Boolean,
    private val onSetQuantity: (String, Int) -> Unit,
    private val pendingRemove: MutableState<PayLine?>,
    private val showCutleryAsk: Boolean,
    private val cutleryWants: Boolean,
    private val onCutleryChange: (Boolean) -> Unit,
    private val t: (String, String) -> String,
    private val lang: String,
    private val modifier: Modifier = Modifier,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by name, so their order here need not match payScreenContent;
        // modifier falls back to the empty Modifier when omitted.
        payScreenContent(
            groups = groups,
            validationMessage = validationMessage,
            busy = busy,
            onSetQuantity = onSetQuantity,
            pendingRemove = pendingRemove,
            showCutleryAsk = showCutleryAsk,
            cutleryWants = cutleryWants,
            onCutleryChange = onCutleryChange,
            t = t,
            lang = lang,
            modifier = modifier,
        )
    }
}
