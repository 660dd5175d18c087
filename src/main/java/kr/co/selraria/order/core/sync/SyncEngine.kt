package kr.co.selraria.order.core.sync

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 단말 측 동기화 엔진 — 엔티티별 증분 pull + 캐시 병합 + /ack 발송.
 *
 * per-entity 실패는 그 엔티티만 건너뛰고 나머지 계속 + `lastFailedCount` 집계.
 *
 * ### 정책
 * - version 우선: `/versions` 대조해 **변경된 엔티티만** pull. **stores는 version 무시·매 syncAll pull**.
 * - 로컬 version이 없는 엔티티(최초)는 `/versions` 결과와 무관하게 pull.
 * - `/versions` 호출 실패 시 전 엔티티 pull.
 */
class SyncEngine(
    private val api: SyncApiPort,
    private val cache: SyncCachePort,
) {
    /** 최근 [syncAll] 중 예외로 실패한 엔티티 수(진단용). */
    @Volatile
    var lastFailedCount: Int = 0
        private set

    /** 한 entity 동기화 — 캐시의 `lastServerTime` 기준으로 sync 요청 1회.
     *
     * 응답이 `mode:"snapshot"`이면 전량 replace([SyncCachePort.replaceAll]), 그 외엔
     * [SyncCachePort.applyDiff]로 병합. 식별자를 추출할 수 없는 row는 제외한다.
     */
    suspend fun syncEntity(entityType: String): SyncReport {
        val since = cache.lastServerTime(entityType)
        val payload = api.sync(entityType, since)
        val rows = payload.rows.mapNotNull { row ->
            extractId(entityType, row)?.let { it to row.toString() }
        }
        // Any mode other than "snapshot" is handled as a diff.
        return if (payload.mode == "snapshot") {
            cache.replaceAll(entityType, rows, payload.serverTime)
            SyncReport(entityType, mode = "snapshot", upserted = rows.size, tombstones = 0)
        } else {
            cache.applyDiff(entityType, rows, payload.tombstoneIds, payload.serverTime)
            SyncReport(
                entityType,
                mode = "diff",
                upserted = rows.size,
                tombstones = payload.tombstoneIds.size,
            )
        }
    }

    /** 전 entity 동기화 — **변경된 엔티티만** pull(`/versions` 대조) + 성공 결과가 있으면 ack.
     *
     * 변경되지 않은 엔티티는 skip(stores는 항상 pull). 최초(로컬 version 없음)·versions 실패면 해당
     * 엔티티 pull. per-entity 실패는 해당 엔티티만 건너뛰고 계속. 결과가 비면 ack 없이 빈 목록 반환.
     */
    suspend fun syncAll(trigger: SyncTrigger): List<SyncReport> = coroutineScope {
        // 엔티티별 async 포크: 실패는 runCatching으로 잡아 형제를 취소하지 않음 → 실패 entity는 null로 건너뜀.
        // AtomicInteger = 동시 실패 카운트.
        val failed = AtomicInteger(0)
        val stored = ENTITY_TYPES.mapNotNull { e -> cache.lastVersion(e)?.let { e to it } }.toMap()
        // A failed `/versions` call gives null, which makes every entity run.
        val versions = runCatching { api.versionsWithUpdate(stored) }.getOrNull()

        // per-entity: run or skip(null). 성공 시 서버 version 저장(저장 실패는 무시).
        val reports = ENTITY_TYPES.map { e ->
            val data = versions?.get(e)
            // Without a local version the entity counts as a first sync and is always pulled, even
            // if the server reports no update.
            val skip = e !in ALWAYS_PULL &&
                e in stored &&
                data != null &&
                !data.hasUpdate // 무변경 → skip. 변경/최초/version 정보 없음 → run.
            if (skip) {
                null
            } else {
                async {
                    val r = runCatching { syncEntity(e) }
                    if (r.isFailure) failed.incrementAndGet()
                    val report = r.getOrNull() ?: return@async null
                    // Versions are saved only after a successful sync, so a failed entity keeps
                    // its old version and is checked again next time. When `/versions` failed,
                    // nothing is saved.
                    if (data != null) runCatching { cache.saveVersion(e, data.version) }
                    report
                }
            }
        }.mapNotNull { it?.await() }
        // Only `syncEntity` failures are counted here; failures in `saveVersion` are ignored.
        lastFailedCount = failed.get()

        // This also covers the case where every entity was skipped, so no ack is sent.
        if (reports.isEmpty()) {
            return@coroutineScope reports
        }

        // 저장된 최신 version으로 ack(실패는 무시).
        val acked = ENTITY_TYPES.mapNotNull { e -> cache.lastVersion(e)?.let { e to it } }.toMap()
        // Versions are read again after the saves above, so the ack reports this run's results.
        runCatching { api.ack(trigger, acked) }
        reports
    }

    companion object {
        // 동기화 대상 엔티티(순회 순서).
        val ENTITY_TYPES = listOf("products", "ads", "promotions", "i18n", "categories", "stores")

        // version 대조와 무관하게 매 syncAll마다 pull하는 엔티티.
        val ALWAYS_PULL = setOf("stores")

        /** row에서 엔티티별 식별자를 추출(순수).
         *
         * 키: `ads` → `adId`, `i18n` → `translationKey`, 그 외 → `id`.
         * 해당 키가 없으면 `id`로 폴백하고, 그것도 없으면 `null`.
         */
        fun extractId(
            entityType: String,
            row: JsonElement,
        ): String? {
            // A row that is not a JSON object, or an id that is not a primitive, throws here;
            // `syncEntity` then fails and the entity is counted in `lastFailedCount`.
            val obj = row.jsonObject
            val idKey = when (entityType) {
                "ads" -> "adId"
                "i18n" -> "translationKey"
                else -> "id"
            }
            obj[idKey]?.jsonPrimitive?.content?.let { return it }
            return obj["id"]?.jsonPrimitive?.content
        }
    }
}
