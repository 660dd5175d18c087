package kr.co.selraria.order.feature.search

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * One-argument callback for a permission result. It passes the captured state, together with the
 * result as granted, to hubSearchOnPermissionResult.
 */
internal class HubSearchPermissionResult(
    private val context: Context,
    private val activity: Activity,
    private val controller: VoiceSearchController,
    private val query: String,
    private val onSearch: Function2<String, String, Unit>,
    private val strings: SearchStrings,
    private val count: MutableIntState,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<String?>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<SearchNotice?>,
    private val state5: MutableState<String?>,
    private val items: List<SearchItem>,
    private val scope: CoroutineScope,
    private val state6: MutableState<Boolean>,
    private val state7: MutableState<String>,
    private val state8: MutableState<String>,
    private val state9: MutableState<List<SearchHit>>,
    private val state10: MutableState<String>,
    private val state11: MutableState<Boolean>,
) : (Any?) -> Any? {
    /**
     * p1 is cast to a non-null Boolean, so a null or non-Boolean result throws here instead of
     * reaching hubSearchOnPermissionResult.
     */
    override fun invoke(p1: Any?): Any? = hubSearchOnPermissionResult(
        context = context,
        activity = activity,
        controller = controller,
        query = query,
        onSearch = onSearch,
        strings = strings,
        count = count,
        state1 = state1,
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
        state11 = state11,
        granted = p1 as Boolean,
    )
}
