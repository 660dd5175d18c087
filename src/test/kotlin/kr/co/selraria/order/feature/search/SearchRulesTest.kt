package kr.co.selraria.order.feature.search

import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the hub's search: splitting and matching queries, and the voice path's choices. */
class SearchRulesTest {

    /**
     * Every text is given only under "ko", and an item is not adult unless this says so.
     */
    private fun item(id: String, name: String, store: String, category: String, adult: Boolean = false) =
        SearchItem(id, mapOf("ko" to name), mapOf("ko" to store), listOf(mapOf("ko" to category)), adult)

    private val bibimbap = item("bibim", "전주 비빔밥", "전주 비빔밥", "밥·덮밥")
    private val bulgogi = item("bulgogi", "불고기 덮밥", "전주 비빔밥", "밥·덮밥")
    private val milk = item("milk", "바나나맛 우유", "셀라리아 편의점", "음료")
    private val beer = item("beer", "카스 맥주 500ml", "셀라리아 편의점", "주류", adult = true)
    private val items = listOf(bibimbap, bulgogi, milk, beer)

    /**
     * Each hit is reduced to its id and the quantity of its segment; the quantity is null when
     * none was said.
     */
    private fun ids(q: String) = SearchMatcher.search(items, q, "ko", 6).map { it.itemId to it.quantity }

    @Test fun queriesSplitAtQuantitiesAndMatchBestFirst() {
        // Quantity words and digits cut the places; sizes and words that merely contain a number word stay text.
        assertEquals(
            listOf(SearchSegment("콜라", 2), SearchSegment("새우깡", 1)),
            SearchMatcher.segments("콜라 두 개 새우깡 하나"),
        )
        // A comma separates places, and both "하나" and "2개" are read as quantities.
        assertEquals(
            listOf(SearchSegment("코카콜라", 1), SearchSegment("본죽 전복죽", 2)),
            SearchMatcher.segments("코카콜라 하나, 본죽 전복죽 2개"),
        )
        // "500ml" is a size, so it stays in the text and the quantity is null.
        assertEquals(listOf(SearchSegment("카스 500ml", null)), SearchMatcher.segments("카스 500ml"))
        // "하나로마트" starts with "하나" but is one word, so no quantity is cut from it.
        assertEquals(listOf(SearchSegment("하나로마트", null)), SearchMatcher.segments("하나로마트"))
        // The trailing "검색해줘" is dropped from the query.
        assertEquals(listOf(SearchSegment("허니버터칩", null)), SearchMatcher.segments("허니버터칩 검색해줘"))
        // A quantity said first, or on its own after a separator, belongs to the product beside it.
        assertEquals(listOf(SearchSegment("콜라", 2)), SearchMatcher.segments("2개 콜라"))
        // "/" separates places just as a comma does.
        assertEquals(listOf(SearchSegment("콜라", 2)), SearchMatcher.segments("콜라 / 2개"))

        // Exact name above the brand's other product; brand alone; category alias; nothing.
        assertEquals(listOf("bibim" to null, "bulgogi" to null), ids("전주 비빔밥"))
        // "음료수" reaches milk through its category "음료"; beer, under "주류", is not hit.
        assertEquals(listOf("milk" to null), ids("음료수"))
        // No hit gives an empty list, not null.
        assertEquals(emptyList<Pair<String, Int?>>(), ids("zzzqqq"))
        // Two places: each place's best in spoken order, with its own quantity.
        assertEquals(listOf("milk" to 1, "bibim" to 2), ids("우유 하나 비빔밥 두 개"))

        // Of the recognizer's alternatives the one that matches the catalog wins; none matching gives null.
        assertEquals("바나나 우유", SearchMatcher.bestCandidate(items, listOf("zzz qqq", "바나나 우유"), "ko"))
        assertNull(SearchMatcher.bestCandidate(items, listOf("zzz qqq"), "ko"))

        // Alcohol by name or category, but not snacks for drinks; voice leaves adult items out.
        assertTrue(SearchMatcher.looksAlcoholic(listOf("카스 맥주"), emptyList()))
        assertTrue(SearchMatcher.looksAlcoholic(listOf("참이슬"), listOf("주류")))
        assertFalse(SearchMatcher.looksAlcoholic(listOf("맥주안주 믹스넛"), listOf("안주류")))
        // bulgogi is left out through adultGoodsIds and beer through its own adult flag; the rest
        // keep their order.
        val voice = VoiceAdultRule.voiceIndex(items, adultGoodsIds = setOf("bulgogi"))
        assertEquals(listOf("bibim", "milk"), voice.map { it.id })
        // With false as the first argument, the full item list is returned rather than the voice
        // index.
        assertEquals(items, VoiceAdultRule.indexFor(false, items, voice))
    }

    @Test fun voiceEngineRetryPromptAndVolumeRules() {
        val app = "com.google.android.googlequicksearchbox/Svc"
        val tts = "com.google.android.tts/Svc"
        val other = "com.example.asr/Svc"
        // Without a usable setting: Google app, then Google TTS. With TTS set: the setting, then another package.
        assertEquals(listOf(app, tts), VoiceEngineRule.attempts(listOf(other, tts, app), null))
        // null stands for the engine set in the device settings.
        assertEquals(listOf(null, app), VoiceEngineRule.attempts(listOf(other, tts, app), tts))
        // With no engines installed there is nothing to try, even when a setting is present.
        assertEquals(emptyList<String?>(), VoiceEngineRule.attempts(emptyList(), tts))

        // One retry on another engine, only for engine errors before the mic opened and while one is left.
        assertTrue(VoiceCallbackRule.mayRetry(SpeechRecognizer.ERROR_CLIENT, false, 0, 2, 0))
        // Each of the next four asserts changes one argument of the first call, and any one of
        // those changes blocks the retry.
        assertFalse(VoiceCallbackRule.mayRetry(SpeechRecognizer.ERROR_CLIENT, true, 0, 2, 0))
        assertFalse(VoiceCallbackRule.mayRetry(SpeechRecognizer.ERROR_CLIENT, false, 1, 2, 0))
        assertFalse(VoiceCallbackRule.mayRetry(SpeechRecognizer.ERROR_CLIENT, false, 0, 2, 1))
        assertFalse(VoiceCallbackRule.mayRetry(SpeechRecognizer.ERROR_NO_MATCH, false, 0, 2, 0))
        // Late callbacks of an old session or attempt, or after the result, are dropped.
        assertTrue(VoiceCallbackRule.accept(3, 3, 1, 1, false))
        // An older session is dropped even when its attempt number matches.
        assertFalse(VoiceCallbackRule.accept(2, 3, 1, 1, false))
        // An earlier attempt within the current session is dropped as well.
        assertFalse(VoiceCallbackRule.accept(3, 3, 0, 1, false))
        // Once the result has been delivered, everything that comes later is dropped.
        assertFalse(VoiceCallbackRule.accept(3, 3, 1, 1, true))
        // Stop early only on a non-blank partial with hits while the mic is open.
        assertTrue(VoiceFastRule.shouldStopEarly(true, true, "콜라", 1, false))
        assertFalse(VoiceFastRule.shouldStopEarly(true, true, "콜라", 0, false))
        assertFalse(VoiceFastRule.shouldStopEarly(true, false, "콜라", 1, false))

        // The full prompt first, the short one within the window, the full one again after it or for a new guest.
        var now = 0L
        // The injected clock lets the test cross the window without waiting.
        val picker = VoicePromptPicker(now = { now })
        assertEquals(VoicePromptKind.Long, picker.onPress())
        // 30 s after the first press is still inside the window.
        now = 30_000
        assertEquals(VoicePromptKind.Short, picker.onPress())
        // WINDOW_MS after the short press, the full prompt is played again.
        now += VoicePromptPicker.WINDOW_MS
        assertEquals(VoicePromptKind.Long, picker.onPress())
        picker.reset()
        assertEquals(VoicePromptKind.Long, picker.onPress())
        // A missing short clip falls back to the full one; no clip or no language gives none.
        val raw = mapOf("voice_prompt_ko" to 7)
        assertEquals(7, VoicePrompts.resolveRes("ko", VoicePromptKind.Short) { raw[it] ?: 0 })
        // "ja" has no clip of either kind, so no fallback applies.
        assertNull(VoicePrompts.resolveRes("ja", VoicePromptKind.Long) { raw[it] ?: 0 })
        assertNull(VoicePrompts.resolveRes(null, VoicePromptKind.Long) { raw[it] ?: 0 })

        // Our beep only off Google's own; raised to the media level's share, never lowered, never from mute.
        assertFalse(VoiceBeepRule.playOwnBeep("com.google.android.googlequicksearchbox", true))
        assertTrue(VoiceBeepRule.playOwnBeep("com.google.android.tts", true))
        assertEquals(4, VoiceBeepRule.boostTarget(2, 7, 7, 15))
        // With 5 in place of 2 the result is null, because a level already above the target is not
        // lowered.
        assertNull(VoiceBeepRule.boostTarget(5, 7, 7, 15))
        // A muted level of 0 stays muted.
        assertNull(VoiceBeepRule.boostTarget(0, 7, 15, 15))
        assertFalse(VoiceBeepRule.mayAdjust(VoiceBeepRule.STREAM_MUSIC))
        // The saved boost restores only while the volume is still where we put it; a failed read keeps the record.
        val rec = VoiceVolumeStore.parse("5:2:4")!!
        assertEquals(VoiceVolumeStore.Rec(5, 2, 4), rec)
        // One negative field rejects the whole record.
        assertNull(VoiceVolumeStore.parse("5:-1:4"))
        // A current volume of 4 equals the level that was set, so the previous level is restored.
        assertEquals(VoiceVolumeStore.Action.RESTORE, VoiceVolumeStore.restoreAction(rec, 4))
        // A volume of 6 means it was changed since, so the record is discarded.
        assertEquals(VoiceVolumeStore.Action.DROP, VoiceVolumeStore.restoreAction(rec, 6))
        // A failed read (null) keeps the record for a later try.
        assertEquals(VoiceVolumeStore.Action.KEEP, VoiceVolumeStore.restoreAction(rec, null))
    }
}
