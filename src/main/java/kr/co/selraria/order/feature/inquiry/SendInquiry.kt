package kr.co.selraria.order.feature.inquiry

import androidx.compose.runtime.MutableState

/** Submits an inquiry with the selected topic and trimmed body, then updates the post-submit UI state. */
internal suspend fun sendInquiry(
    onSend: suspend (topic: String, body: String) -> Boolean,
    onSent: () -> Unit,
    selectedTopic: MutableState<String>,
    body: MutableState<String>,
    sending: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // Whitespace is trimmed only for sending; the state keeps the untrimmed text.
    val sent = onSend(selectedTopic.value, body.value.trim())
    // Cleared on both outcomes, before success or failure is shown.
    sending.value = false
    // Show success or failure only after the backend result is known.
    // Failure keeps body + picks.
    if (sent) onSent() else failed.value = true
}
