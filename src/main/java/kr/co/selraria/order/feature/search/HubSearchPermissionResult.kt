/*
 * Forwards the boolean result of a permission request to hubSearchOnPermissionResult, along with
 * the search screen's shared state, and returns whatever that function returns.
 */
package kr.co.selraria.order.feature.search

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Capturing the state lets this object serve as a (Boolean) -> Any? callback. That matches the
 * Boolean result type of the launcher passed to HubSearchVoiceClick.
 */
internal class HubSearchPermissionResult(
    private val context: Context,
    private val activity: Activity,
    private val controller: VoiceSearchController,
    private val lang: String,
    private val onSearch: Function2<String, String, Unit>,
    private val strings: SearchStrings,
    private val count: MutableIntState,
    private val listening: MutableState<Boolean>,
    private val partial: MutableState<String?>,
    private val diagText: MutableState<String?>,
    private val notice: MutableState<SearchNotice?>,
    private val micHint: MutableState<String?>,
    private val items: List<SearchItem>,
    private val scope: CoroutineScope,
    private val resolvingFinal: MutableState<Boolean>,
    private val queryBox: MutableState<String>,
    private val searchedQuery: MutableState<String>,
    private val hits: MutableState<List<SearchHit>>,
    private val heard: MutableState<String>,
    private val micBlocked: MutableState<Boolean>,
) : (Boolean) -> Any? {
    /**
     * Passing every argument by name keeps the many same-typed MutableState<String> and
     * MutableState<String?> values from being swapped. granted is the only value not captured at
     * construction. The states are the caller's own objects, so any write made during the call is
     * visible to the screen.
     */
    override fun invoke(granted: Boolean): Any? = hubSearchOnPermissionResult(
        context = context,
        activity = activity,
        controller = controller,
        lang = lang,
        onSearch = onSearch,
        strings = strings,
        count = count,
        listening = listening,
        partial = partial,
        diagText = diagText,
        notice = notice,
        micHint = micHint,
        items = items,
        scope = scope,
        resolvingFinal = resolvingFinal,
        queryBox = queryBox,
        searchedQuery = searchedQuery,
        hits = hits,
        heard = heard,
        micBlocked = micBlocked,
        granted = granted,
    )
}
