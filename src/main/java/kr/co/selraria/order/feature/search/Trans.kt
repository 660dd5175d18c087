package kr.co.selraria.order.feature.search

/** (카탈로그 키, 기본 문구) → 표시할 문구. */
internal typealias Trans = (String, String) -> String
