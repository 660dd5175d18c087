package kr.co.selraria.order.core.sync

import android.util.Log
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.network.SyncAckRequest

/**
 * [SyncApiPort] 의 Retrofit 구현 — [KioskApi] 의 동기화 엔드포인트(sync, syncVersions, syncAck) 위.
 */
class RetrofitSyncApi(
    private val api: KioskApi,
    /** 미등록 기기는 null — 그러면 ack 를 그대로 스킵(보낼 단말 식별이 없음). */
    private val tabletIdProvider: () -> String? = { null },
) : SyncApiPort {

    // Only each tombstone's entityId is kept.
    override suspend fun sync(entityType: String, since: String?): SyncPayload {
        val r = api.sync(entityType, since)
        return SyncPayload(
            mode = r.mode,
            rows = r.rows,
            tombstoneIds = r.tombstones.map { it.entityId },
            serverTime = r.serverTime,
        )
    }

    // A failed request or a non-object versions field yields null instead of throwing.
    override suspend fun versionsWithUpdate(localVersions: Map<String, Long>): Map<String, VersionInfo>? =
        runCatching {
            // 로컬 version 을 "v_<entity>" 키의 문자열 값으로 보낸다.
            val body = localVersions
                .mapKeys { (entity, _) -> "v_$entity" }
                .mapValues { (_, v) -> v.toString() }
            // For example, {menu=12} is sent as {v_menu="12"}.
            val resp = api.syncVersions(body)
            // Malformed entries are dropped one at a time. A missing version or hasUpdate key, or
            // a non-numeric version, drops only that entity.
            resp.versions.jsonObject.mapNotNull { (entity, el) ->
                runCatching {
                    val o = el.jsonObject
                    val version = o["version"]!!.jsonPrimitive.longOrNull ?: return@runCatching null
                    // A hasUpdate value that is not a boolean counts as true.
                    val hasUpdate = o["hasUpdate"]!!.jsonPrimitive.booleanOrNull ?: true
                    entity to VersionInfo(version, hasUpdate)
                }.getOrNull()
            }.toMap()
        }.getOrNull()

    override suspend fun ack(trigger: SyncTrigger, versions: Map<String, Long>) {
        val tabletId = tabletIdProvider() ?: return // 미등록 = 보낼 단말 식별 없음 → 스킵
        try {
            api.syncAck(tabletId, SyncAckRequest(trigger.wire, versions))
        } catch (e: Throwable) {
            // 실패는 경고 로그로 남기고(예외 객체 포함, 값·key 는 넣지 않음) 그대로 다시 던진다.
            Log.w(
                "NuruSync",
                "동기화 ACK 실패(${trigger.wire}) — 동기화 자체는 성립",
                e,
            )
            // Rethrowing lets the caller see the failure after the log.
            throw e
        }
    }
}
