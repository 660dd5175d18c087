package kr.co.selraria.order.feature.search

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 진단 글이 열려 있으면 지금 상태로 다시 쓴다(닫혀 있으면 그대로 닫아 둔다). */
internal fun refreshDiag(voice: VoiceSearchController, diagText: MutableState<String?>) {
    // Only rewrites an open panel; null stays null, so this never opens it.
    if (diagText.value != null) diagText.value = voice.diagnostic()
}

/** 일회성 안내를 띄운다 — 같은 문구도 nonce 로 새 안내가 된다. */
internal fun showSearchNotice(count: MutableIntState, notice: MutableState<SearchNotice?>, text: String) {
    // Bump before building, so each notice gets a new nonce: count 3 gives SearchNotice(text, 4),
    // and the same text twice still shows as two notices.
    count.intValue = count.intValue + 1
    notice.value = SearchNotice(text, count.intValue)
}

/**
 * 음성 검색 버튼.
 * 듣는 중에 누르면 멈춘다 — 들은 말이 있으면 그 말로 검색하고, 없으면 음성 전 글자로 되돌린다.
 * 아니면 새 발화: 이전 결과를 비우고, 마이크 권한이 있으면 바로 듣고 없으면 권한을 묻는다.
 *
 * @param queryBox 검색창 글자
 * @param lang 화면 언어
 * @param onSearch 검색 실행(글자, 입력 방식 "voice"/"text")
 * @param count 안내 nonce
 * @param listening 듣는 중
 * @param partial 부분 인식 글자
 * @param diagText 진단 글(null = 닫힘)
 * @param notice 일회성 안내
 * @param items 음성 후보 인덱스
 * @param searchedQuery 지금 결과의 검색어
 * @param resolvingFinal 최종 결과 보정 중
 * @param heard 음성으로 들은 말(결과 위 표시)
 * @param typedBefore 음성 전 검색창 글자(취소 시 되돌림)
 * @param hits 결과
 */
internal fun hubSearchOnVoiceClick(
    controller: VoiceSearchController,
    focusManager: FocusManager,
    context: Context,
    queryBox: MutableState<String>,
    lang: String,
    onSearch: Function2<String, String, Unit>,
    strings: SearchStrings,
    count: MutableIntState,
    listening: MutableState<Boolean>,
    partial: MutableState<String?>,
    diagText: MutableState<String?>,
    notice: MutableState<SearchNotice?>,
    items: List<SearchItem>,
    scope: CoroutineScope,
    searchedQuery: MutableState<String>,
    resolvingFinal: MutableState<Boolean>,
    heard: MutableState<String>,
    typedBefore: MutableState<String>,
    hits: MutableState<List<SearchHit>>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
): Any? {
    if (listening.value) {
        // Read before cancel and the reset below, because partial is set to null and the heard
        // words would be lost.
        val heardSoFar = partial.value
        controller.cancel()
        listening.value = false
        partial.value = null
        if (!heardSoFar.isNullOrBlank()) {
            queryBox.value = heardSoFar
            onSearch(heardSoFar, "voice")
        } else {
            queryBox.value = typedBefore.value
        }
        refreshDiag(controller, diagText)
        return Unit
    }
    focusManager.clearFocus()
    if (!controller.available) {
        showSearchNotice(count, notice, strings.typeInstead)
        return Unit
    }
    // 새 발화 — 입력 중이던 글자는 보관하고 이전 결과·안내를 비운다.
    typedBefore.value = queryBox.value
    queryBox.value = ""
    searchedQuery.value = ""
    heard.value = ""
    hits.value = emptyList()
    notice.value = null
    resolvingFinal.value = false
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        startVoice(controller, lang, onSearch, strings, count, listening, partial, diagText, notice, items, scope, resolvingFinal, queryBox, hits)
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
    return Unit
}

/**
 * 마이크 권한 요청의 결과. 허용이면 듣기 시작, 거절이면 마이크 아래 안내를 남긴다 —
 * 다시 물을 수 있으면 "허용해 주세요", 다시 묻지 않게 막혔으면 "설정에서 켜 달라".
 *
 * @param lang 화면 언어
 * @param onSearch 검색 실행(글자, 입력 방식)
 * @param count 안내 nonce
 * @param listening 듣는 중
 * @param partial 부분 인식 글자
 * @param diagText 진단 글(null = 닫힘)
 * @param notice 일회성 안내
 * @param micHint 마이크 권한 안내(null = 없음)
 * @param items 음성 후보 인덱스
 * @param resolvingFinal 최종 결과 보정 중
 * @param queryBox 검색창 글자
 * @param searchedQuery 지금 결과의 검색어
 * @param hits 결과
 * @param heard 음성으로 들은 말
 * @param micBlocked 마이크 권한이 막힘(다시 묻지 않음)
 */
internal fun hubSearchOnPermissionResult(
    context: Context,
    activity: Activity,
    controller: VoiceSearchController,
    lang: String,
    onSearch: Function2<String, String, Unit>,
    strings: SearchStrings,
    count: MutableIntState,
    listening: MutableState<Boolean>,
    partial: MutableState<String?>,
    diagText: MutableState<String?>,
    notice: MutableState<SearchNotice?>,
    micHint: MutableState<String?>,
    items: List<SearchItem>,
    scope: CoroutineScope,
    resolvingFinal: MutableState<Boolean>,
    queryBox: MutableState<String>,
    searchedQuery: MutableState<String>,
    hits: MutableState<List<SearchHit>>,
    heard: MutableState<String>,
    micBlocked: MutableState<Boolean>,
    granted: Boolean,
): Any? {
    if (granted) {
        micHint.value = null
        micBlocked.value = false
        searchedQuery.value = ""
        heard.value = ""
        startVoice(controller, lang, onSearch, strings, count, listening, partial, diagText, notice, items, scope, resolvingFinal, queryBox, hits)
    } else {
        // Listening never started on denial, so only the flag is reset and earlier results stay
        // cleared.
        listening.value = false
        // 거절 직후 근거 안내를 보일 수 없으면 "다시 묻지 않음" 상태다.
        val blocked = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
        micBlocked.value = blocked
        micHint.value = if (blocked) strings.micBlocked else strings.micDenied
        refreshDiag(controller, diagText)
    }
    return Unit
}

/**
 * 듣기 시작 — 부분 결과마다 음성 후보에서 미리 목록을 보이고, 결과가 충분히 나왔고 STABLE_MS 동안
 * 말이 그대로면 앱이 먼저 끊는다([VoiceFastRule]). 최종 결과는 검색창에 넣고 검색한 뒤,
 * 대안 문장 중 더 잘 맞는 문장을 골라 바꿔 준다([settleVoiceResult]).
 */
private fun startVoice(
    controller: VoiceSearchController,
    lang: String,
    onSearch: (String, String) -> Unit,
    strings: SearchStrings,
    count: MutableIntState,
    listening: MutableState<Boolean>,
    partial: MutableState<String?>,
    diagText: MutableState<String?>,
    notice: MutableState<SearchNotice?>,
    voiceIdx: List<SearchItem>,
    scope: CoroutineScope,
    resolvingFinal: MutableState<Boolean>,
    queryBox: MutableState<String>,
    hits: MutableState<List<SearchHit>>,
) {
    listening.value = true
    partial.value = null
    // Local to this call, so each startVoice session cancels only its own pending stop.
    var stopJob: Job? = null
    controller.begin(scope, lang) { ev ->
        when (ev) {
            VoiceSearchController.Event.Ready,
            VoiceSearchController.Event.SpeechBegin,
            VoiceSearchController.Event.SpeechEnd,
            -> refreshDiag(controller, diagText)
            is VoiceSearchController.Event.Partial -> {
                partial.value = ev.text
                val preview = hubSearchFound(voiceIdx, ev.text, lang)
                hits.value = preview
                controller.timing.mark(VoiceTiming.Step.PREVIEW_LIST)
                // Every partial cancels the pending stop, so controller.stop runs only after
                // STABLE_MS passes with no newer partial; if shouldStopEarly is false, no stop
                // remains pending.
                stopJob?.cancel()
                if (VoiceFastRule.shouldStopEarly(listening.value, controller.micOpen, ev.text, preview.size, controller.appStopped)) {
                    stopJob = scope.launch {
                        delay(VoiceFastRule.STABLE_MS)
                        controller.stop()
                    }
                }
            }
            is VoiceSearchController.Event.Final -> {
                // Drops any pending early stop so controller.stop is not called after the final
                // result.
                stopJob?.cancel()
                listening.value = false
                partial.value = null
                // First non-blank alternative, trimmed; null when the list is empty or every entry
                // is blank.
                val said = ev.alternatives.firstOrNull { it.isNotBlank() }?.trim()
                if (said == null) {
                    hits.value = emptyList()
                    showSearchNotice(count, notice, strings.timeoutNoSpeech)
                } else {
                    queryBox.value = said
                    onSearch(said, "voice")
                    // Set after onSearch has already run with said; it marks that
                    // settleVoiceResult is still running in scope.
                    resolvingFinal.value = true
                    scope.launch {
                        settleVoiceResult(said, controller, voiceIdx, ev, lang, resolvingFinal, queryBox, diagText)
                    }
                }
                refreshDiag(controller, diagText)
            }
            is VoiceSearchController.Event.Failed -> {
                stopJob?.cancel()
                // Captured before partial is cleared below; the fallback search uses it.
                val heard = partial.value
                listening.value = false
                partial.value = null
                when {
                    // Order matters: a permission error never searches with partial text, and
                    // partial text wins over timeout or no-match, so "콜라" heard before a timeout
                    // still searches.
                    ev.code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                        showSearchNotice(count, notice, strings.micDenied)
                    // 끝까지 못 들었어도 들은 말이 있으면 그 말로 검색한다.
                    !heard.isNullOrBlank() -> {
                        queryBox.value = heard
                        onSearch(heard, "voice")
                        showSearchNotice(count, notice, strings.timeoutPartial)
                    }
                    ev.code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || ev.code == SpeechRecognizer.ERROR_NO_MATCH -> {
                        hits.value = emptyList()
                        showSearchNotice(count, notice, strings.timeoutNoSpeech)
                    }
                    else -> {
                        hits.value = emptyList()
                        showSearchNotice(count, notice, strings.voiceFailed)
                    }
                }
                refreshDiag(controller, diagText)
            }
        }
    }
}
