package kr.co.selraria.order.core.cache

/**
 * 엔티티별 동기화 커서. 마지막 서버 시각과 버전을 저장한다. lastVersion 의 기본값은 null.
 */
data class SyncState(
    val entityType: String,
    val lastServerTime: String?,
    val lastVersion: Long? = null,
)
