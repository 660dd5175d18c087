package kr.co.selraria.order.feature.search

/** 음성 안내 종류 — 정식([Long], `voice_prompt_<lang>`) / 단축([Short], `voice_prompt_short_<lang>`). */
enum class VoicePromptKind { Long, Short }
