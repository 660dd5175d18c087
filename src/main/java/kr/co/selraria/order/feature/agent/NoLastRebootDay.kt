package kr.co.selraria.order.feature.agent

/** 기본값: 항상 null을 반환한다. */
internal val noLastRebootDay: () -> Nothing? = { null }
