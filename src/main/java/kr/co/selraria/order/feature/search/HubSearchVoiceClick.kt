/*
 * Forwards a voice button click to hubSearchOnVoiceClick, along with the captured shared search
 * state and the permission launcher, and returns that function's result.
 */
package kr.co.selraria.order.feature.search

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

/**
 * Many fields match those of HubSearchPermissionResult. Both paths update one screen only if the
 * caller gives them the same MutableState objects. This class adds focusManager, typedBefore and
 * launcher, and lacks activity, micHint and micBlocked.
 */
internal class HubSearchVoiceClick(
    private val controller: VoiceSearchController,
    private val focusManager: FocusManager,
    private val context: Context,
    private val queryBox: MutableState<String>,
    private val lang: String,
    private val onSearch: Function2<String, String, Unit>,
    private val strings: SearchStrings,
    private val count: MutableIntState,
    private val listening: MutableState<Boolean>,
    private val partial: MutableState<String?>,
    private val diagText: MutableState<String?>,
    private val notice: MutableState<SearchNotice?>,
    private val items: List<SearchItem>,
    private val scope: CoroutineScope,
    private val searchedQuery: MutableState<String>,
    private val resolvingFinal: MutableState<Boolean>,
    private val heard: MutableState<String>,
    private val typedBefore: MutableState<String>,
    private val hits: MutableState<List<SearchHit>>,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Any? {
    /**
     * Passing arguments by name guards against swapping the same-typed states. The launcher takes
     * a String input and yields a Boolean result, so hubSearchOnVoiceClick can start the request
     * itself instead of the caller.
     */
    override fun invoke(): Any? = hubSearchOnVoiceClick(
        controller = controller,
        focusManager = focusManager,
        context = context,
        queryBox = queryBox,
        lang = lang,
        onSearch = onSearch,
        strings = strings,
        count = count,
        listening = listening,
        partial = partial,
        diagText = diagText,
        notice = notice,
        items = items,
        scope = scope,
        searchedQuery = searchedQuery,
        resolvingFinal = resolvingFinal,
        heard = heard,
        typedBefore = typedBefore,
        hits = hits,
        launcher = launcher,
    )
}
