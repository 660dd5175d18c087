package kr.co.selraria.order.feature.search

/** Picks the best catalog match among the recognizer's alternatives of a final result. */
internal fun hubSearchBest(
    idx: List<SearchItem>,
    ev: VoiceSearchController.Event,
    lang: String,
): String? = SearchMatcher.bestCandidate(idx, (ev as VoiceSearchController.Event.Final).alternatives, lang)
