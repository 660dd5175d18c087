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
    if (diagText.value != null) diagText.value = voice.diagnostic()
}

/** 일회성 안내를 띄운다 — 같은 문구도 nonce 로 새 안내가 된다. */
internal fun showSearchNotice(count: MutableIntState, notice: MutableState<SearchNotice?>, text: String) {
    count.intValue = count.intValue + 1
    notice.value = SearchNotice(text, count.intValue)
}

/**
 * 음성 검색 버튼.
 * 듣는 중에 누르면 멈춘다 — 들은 말이 있으면 그 말로 검색하고, 없으면 음성 전 글자로 되돌린다.
 * 아니면 새 발화: 이전 결과를 비우고, 마이크 권한이 있으면 바로 듣고 없으면 권한을 묻는다.
 *
 * @param state 검색창 글자
 * @param query 화면 언어
 * @param onSearch 검색 실행(글자, 입력 방식 "voice"/"text")
 * @param count 안내 nonce
 * @param state2 듣는 중
 * @param state3 부분 인식 글자
 * @param state4 진단 글(null = 닫힘)
 * @param state5 일회성 안내
 * @param items 음성 후보 인덱스
 * @param state6 지금 결과의 검색어
 * @param state7 최종 결과 보정 중
 * @param state8 음성으로 들은 말(결과 위 표시)
 * @param state9 음성 전 검색창 글자(취소 시 되돌림)
 * @param state10 결과
 */
internal fun hubSearchOnVoiceClick(
    controller: VoiceSearchController,
    focusManager: FocusManager,
    context: Context,
    state: MutableState<String>,
    query: String,
    onSearch: Function2<String, String, Unit>,
    strings: SearchStrings,
    count: MutableIntState,
    state2: MutableState<Boolean>,
    state3: MutableState<String?>,
    state4: MutableState<String?>,
    state5: MutableState<SearchNotice?>,
    items: List<SearchItem>,
    scope: CoroutineScope,
    state6: MutableState<String>,
    state7: MutableState<Boolean>,
    state8: MutableState<String>,
    state9: MutableState<String>,
    state10: MutableState<List<SearchHit>>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
): Any? {
    if (state2.value) {
        val heardSoFar = state3.value
        controller.cancel()
        state2.value = false
        state3.value = null
        if (!heardSoFar.isNullOrBlank()) {
            state.value = heardSoFar
            onSearch(heardSoFar, "voice")
        } else {
            state.value = state9.value
        }
        refreshDiag(controller, state4)
        return Unit
    }
    focusManager.clearFocus()
    if (!controller.available) {
        showSearchNotice(count, state5, strings.typeInstead)
        return Unit
    }
    // 새 발화 — 입력 중이던 글자는 보관하고 이전 결과·안내를 비운다.
    state9.value = state.value
    state.value = ""
    state6.value = ""
    state8.value = ""
    state10.value = emptyList()
    state5.value = null
    state7.value = false
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        startVoice(controller, query, onSearch, strings, count, state2, state3, state4, state5, items, scope, state7, state, state10)
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
    return Unit
}

/**
 * 마이크 권한 요청의 결과. 허용이면 듣기 시작, 거절이면 마이크 아래 안내를 남긴다 —
 * 다시 물을 수 있으면 "허용해 주세요", 다시 묻지 않게 막혔으면 "설정에서 켜 달라".
 *
 * @param query 화면 언어
 * @param onSearch 검색 실행(글자, 입력 방식)
 * @param count 안내 nonce
 * @param state1 듣는 중
 * @param state2 부분 인식 글자
 * @param state3 진단 글(null = 닫힘)
 * @param state4 일회성 안내
 * @param state5 마이크 권한 안내(null = 없음)
 * @param items 음성 후보 인덱스
 * @param state6 최종 결과 보정 중
 * @param state7 검색창 글자
 * @param state8 지금 결과의 검색어
 * @param state9 결과
 * @param state10 음성으로 들은 말
 * @param state11 마이크 권한이 막힘(다시 묻지 않음)
 */
internal fun hubSearchOnPermissionResult(
    context: Context,
    activity: Activity,
    controller: VoiceSearchController,
    query: String,
    onSearch: Function2<String, String, Unit>,
    strings: SearchStrings,
    count: MutableIntState,
    state1: MutableState<Boolean>,
    state2: MutableState<String?>,
    state3: MutableState<String?>,
    state4: MutableState<SearchNotice?>,
    state5: MutableState<String?>,
    items: List<SearchItem>,
    scope: CoroutineScope,
    state6: MutableState<Boolean>,
    state7: MutableState<String>,
    state8: MutableState<String>,
    state9: MutableState<List<SearchHit>>,
    state10: MutableState<String>,
    state11: MutableState<Boolean>,
    granted: Boolean,
): Any? {
    if (granted) {
        state5.value = null
        state11.value = false
        state8.value = ""
        state10.value = ""
        startVoice(controller, query, onSearch, strings, count, state1, state2, state3, state4, items, scope, state6, state7, state9)
    } else {
        state1.value = false
        // 거절 직후 근거 안내를 보일 수 없으면 "다시 묻지 않음" 상태다.
        val blocked = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
        state11.value = blocked
        state5.value = if (blocked) strings.micBlocked else strings.micDenied
        refreshDiag(controller, state3)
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
                stopJob?.cancel()
                if (VoiceFastRule.shouldStopEarly(listening.value, controller.micOpen, ev.text, preview.size, controller.appStopped)) {
                    stopJob = scope.launch {
                        delay(VoiceFastRule.STABLE_MS)
                        controller.stop()
                    }
                }
            }
            is VoiceSearchController.Event.Final -> {
                stopJob?.cancel()
                listening.value = false
                partial.value = null
                val said = ev.alternatives.firstOrNull { it.isNotBlank() }?.trim()
                if (said == null) {
                    hits.value = emptyList()
                    showSearchNotice(count, notice, strings.timeoutNoSpeech)
                } else {
                    queryBox.value = said
                    onSearch(said, "voice")
                    resolvingFinal.value = true
                    scope.launch {
                        settleVoiceResult(said, controller, voiceIdx, ev, lang, resolvingFinal, queryBox, diagText)
                    }
                }
                refreshDiag(controller, diagText)
            }
            is VoiceSearchController.Event.Failed -> {
                stopJob?.cancel()
                val heard = partial.value
                listening.value = false
                partial.value = null
                when {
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
