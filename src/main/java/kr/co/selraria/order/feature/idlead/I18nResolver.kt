package kr.co.selraria.order.feature.idlead

/** (카탈로그 키, 기본 문구) → 표시할 문구. */
typealias I18nResolver = (key: String, fallback: String) -> String
