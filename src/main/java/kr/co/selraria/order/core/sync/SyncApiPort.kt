package kr.co.selraria.order.core.sync

/**
 * 서버 동기화 API 포트 — 엔티티별 sync, 버전 핑, ack 의 추상화.
 */
interface SyncApiPort {
    /**
     * Unlike versionsWithUpdate, this is not declared to turn failures into null.
     */
    suspend fun sync(entityType: String, since: String?): SyncPayload

    /**
     * 경량 버전 핑. 실패는 예외 대신 **null**(=버전 정보 없음)로 돌려준다.
     */
    suspend fun versionsWithUpdate(localVersions: Map<String, Long>): Map<String, VersionInfo>?

    suspend fun ack(trigger: SyncTrigger, versions: Map<String, Long>)
}
