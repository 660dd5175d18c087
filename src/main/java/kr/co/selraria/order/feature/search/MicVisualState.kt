package kr.co.selraria.order.feature.search

/** Visual state of the primary search-voice CTA. */
enum class MicVisualState {
    /** Not listening. */
    Idle,

    /** Listening, but the mic is not open yet. */
    Prompting,

    /** Listening with the mic open. */
    Listening,
}
