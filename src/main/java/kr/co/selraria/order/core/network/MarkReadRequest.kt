package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 문의 읽음 처리 body — 읽음으로 표시할 문의 id 목록. */
@Serializable
data class MarkReadRequest(val ids: List<String>)
