package kr.co.selraria.order.feature.agent

/** 기본값: 예외를 받아도 항상 null을 반환한다. */
private val agentLoop20: (Throwable) -> Nothing? = { null }
