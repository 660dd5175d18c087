package kr.co.selraria.order.feature.agent

/** 기본값: 항상 false를 반환한다. */
internal val refuseVanCancel: suspend (String) -> Boolean = { false }
