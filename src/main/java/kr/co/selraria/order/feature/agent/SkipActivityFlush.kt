package kr.co.selraria.order.feature.agent

/** 아무 작업도 하지 않는 기본 동작. */
internal val skipActivityFlush: suspend () -> Unit = {}
