package kr.co.selraria.order.core.sync

/** 엔티티 한 번 동기화한 결과. mode 는 "snapshot" 또는 "diff". */
data class SyncReport(
    val entityType: String,
    val mode: String,
    val upserted: Int,
    val tombstones: Int,
)
