package kr.co.selraria.order.feature.search

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scores the recognizer's alternatives off the main thread, then, only
 * while the box still holds [said], either replaces it with the
 * recovered text or marks the final list in the voice timing.
 */
internal suspend fun settleVoiceResult(
    said: String, voice: VoiceSearchController, idx: List<SearchItem>,
    ev: VoiceSearchController.Event, lang: String,
    resolvingFinal: MutableState<Boolean>, query: MutableState<String>,
    diagText: MutableState<String?>,
) {
    // Matching runs on Dispatchers.Default. Execution resumes on the caller's context before any
    // state is written.
    val recovered = withContext(Dispatchers.Default) { hubSearchBest(idx, ev, lang) }
    // Settling is unconditional, even when the query has changed meanwhile.
    resolvingFinal.value = false
    // A query changed since this result arrived is never overwritten.
    if (query.value == said) {
        // A recovered text equal to said leaves the query unchanged and falls through to the
        // timing step.
        if (recovered != null && recovered != said) query.value = recovered
        else if (voice.timing.has(VoiceTiming.Step.RESULTS)) {
            // Mark the final list and refresh the diagnostics text.
            voice.timing.mark(VoiceTiming.Step.FINAL_LIST)
            refreshDiag(voice, diagText)
        }
    }
}
