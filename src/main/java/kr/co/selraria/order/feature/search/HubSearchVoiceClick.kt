package kr.co.selraria.order.feature.search

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback for the voice search button. It keeps every captured value and, on each
 * call, passes them all unchanged to hubSearchOnVoiceClick.
 */
internal class HubSearchVoiceClick(
    private val controller: VoiceSearchController,
    private val focusManager: FocusManager,
    private val context: Context,
    private val state: MutableState<String>,
    private val query: String,
    private val onSearch: Function2<String, String, Unit>,
    private val strings: SearchStrings,
    private val count: MutableIntState,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<String?>,
    private val state5: MutableState<SearchNotice?>,
    private val items: List<SearchItem>,
    private val scope: CoroutineScope,
    private val state6: MutableState<String>,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<String>,
    private val state9: MutableState<String>,
    private val state10: MutableState<List<SearchHit>>,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Any? {
    /**
     * Arguments are passed by name, so reordering the constructor cannot swap the many
     * MutableState values of the same type. The result of hubSearchOnVoiceClick is returned as is.
     */
    override fun invoke(): Any? = hubSearchOnVoiceClick(
        controller = controller,
        focusManager = focusManager,
        context = context,
        state = state,
        query = query,
        onSearch = onSearch,
        strings = strings,
        count = count,
        state2 = state2,
        state3 = state3,
        state4 = state4,
        state5 = state5,
        items = items,
        scope = scope,
        state6 = state6,
        state7 = state7,
        state8 = state8,
        state9 = state9,
        state10 = state10,
        launcher = launcher,
    )
}
