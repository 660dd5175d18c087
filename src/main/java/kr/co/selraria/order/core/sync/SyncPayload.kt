package kr.co.selraria.order.core.sync

import kotlinx.serialization.json.JsonElement

/**
 * 한 엔티티의 sync 응답을 엔진이 쓰는 모양으로 편 것. mode 가 "snapshot" 이면 rows 가 전량이다.
 */
data class SyncPayload(
    val mode: String,
    val rows: List<JsonElement>,
    val tombstoneIds: List<String>,
    val serverTime: String,
)
