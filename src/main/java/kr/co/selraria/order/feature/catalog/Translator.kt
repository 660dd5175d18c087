package kr.co.selraria.order.feature.catalog

/** 문구 조회 (키, 기본 문구) → 표시 문구. */
typealias Translator = (String, String) -> String

/** 매장 화면의 문구 조회 — [Translator] 와 같은 모양. */
typealias KioskLabels = (String, String) -> String
