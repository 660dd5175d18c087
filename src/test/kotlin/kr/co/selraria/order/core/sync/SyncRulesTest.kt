/*
 * Checks SyncEngine against in-memory fakes for the server API and the device cache, with no
 * Android runtime. FakeApi records every entity it is asked to sync, the local version map sent to
 * the version check, and each ack; FakeCache keeps server times, rows and stored versions in maps.
 * Because every replaceAll or applyDiff clears an entity's version, a version survives a pull only
 * if the engine saves it afterwards. Each test builds a fresh engine over fresh fakes, runs
 * syncAll or syncEntity inside runBlocking, then checks which entities were pulled, which versions
 * were kept and what was acked.
 */
package kr.co.selraria.order.core.sync

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 동기화 엔진이 기대는 규칙들 — 어느 엔티티를 당기는지, 버전·ack 를 언제 남기는지(안드로이드 없이). */
class SyncRulesTest {

    /** 서버 쪽: 엔티티별 버전 응답과 sync 응답, 받은 호출을 적는다. */
    private class FakeApi(
        var versions: Map<String, VersionInfo>?,
        val failing: Set<String> = emptySet(),
        val payload: (String, String?) -> SyncPayload = { e, _ -> SyncPayload("snapshot", listOf(row("$e-1")), emptyList(), "t1") },
    ) : SyncApiPort {
        // Entries are added under synchronized(pulled), so sync calls running on several threads
        // at once each leave exactly one entry; acks and sentVersions are written without a lock.
        val pulled = mutableListOf<String>()
        val acks = mutableListOf<Pair<SyncTrigger, Map<String, Long>>>()
        // Stays null until versionsWithUpdate is called, then holds the last local version map the
        // engine sent.
        var sentVersions: Map<String, Long>? = null
        // The entity is recorded before the failure check, so an entity listed in failing still
        // shows up in pulled even though its call throws.
        override suspend fun sync(entityType: String, since: String?): SyncPayload {
            synchronized(pulled) { pulled += entityType }
            if (entityType in failing) error("$entityType 500")
            return payload(entityType, since)
        }
        override suspend fun versionsWithUpdate(localVersions: Map<String, Long>): Map<String, VersionInfo>? {
            sentVersions = localVersions
            // Returning null here, as FakeApi(null) does, stands for a failed version check.
            return versions
        }
        override suspend fun ack(trigger: SyncTrigger, versions: Map<String, Long>) { acks += trigger to versions }
    }

    /** 단말 쪽 캐시: 커서와 행을 메모리에 둔다. replaceAll/applyDiff 는 DAO 처럼 버전을 지운다. */
    private class FakeCache : SyncCachePort {
        /**
         * Values are Long? so an entity can be present with no version; a null value and a missing
         * key both read back as null from lastVersion.
         */
        val versions = HashMap<String, Long?>()
        val times = HashMap<String, String>()
        val rows = HashMap<String, MutableMap<String, String>>()
        override suspend fun lastServerTime(entityType: String) = times[entityType]
        override suspend fun lastVersion(entityType: String) = versions[entityType]
        override suspend fun saveVersion(entityType: String, version: Long) { versions[entityType] = version }
        /**
         * toMap keeps the last row for a repeated id, and the old row map for the entity is
         * dropped entirely.
         */
        override suspend fun replaceAll(entityType: String, rows: List<Pair<String, String>>, serverTime: String) {
            this.rows[entityType] = rows.toMap().toMutableMap(); times[entityType] = serverTime; versions[entityType] = null
        }
        override suspend fun applyDiff(entityType: String, rows: List<Pair<String, String>>, tombstoneIds: List<String>, serverTime: String) {
            // getOrPut lets a diff arrive before any snapshot; rows are put before tombstones are
            // removed, so an id that is both upserted and tombstoned in one payload ends up
            // removed.
            val m = this.rows.getOrPut(entityType) { mutableMapOf() }
            m.putAll(rows); tombstoneIds.forEach(m::remove); times[entityType] = serverTime; versions[entityType] = null
        }
    }

    private companion object {
        /**
         * Produces an object of the form {"key":"id","v":1}; the key parameter lets a test place
         * the id under adId or translationKey instead of id.
         */
        fun row(id: String, key: String = "id"): JsonElement = Json.parseToJsonElement("""{"$key":"$id","v":1}""")
        val ALL = SyncEngine.ENTITY_TYPES
        /**
         * Every entity type reports the same server version and only those in updated are flagged;
         * versions(4L, setOf("products")) gives products (4, true) and every other type (4,
         * false).
         */
        fun versions(version: Long, updated: Set<String>) = ALL.associateWith { VersionInfo(version, it in updated) }
    }

    @Test fun onlyMovedEntitiesArePulledAndTheAckCarriesTheNewVersions() = runBlocking {
        // Every entity starts at local version 3, so the engine has something to compare for each.
        val cache = FakeCache().apply { ALL.forEach { versions[it] = 3L } }
        val api = FakeApi(versions(4L, updated = setOf("products")))
        val reports = SyncEngine(api, cache).syncAll(SyncTrigger.FCM)

        // 바뀐 products 와 늘 당기는 stores 만. 보낸 로컬 버전은 캐시의 것.
        assertEquals(setOf("products", "stores"), api.pulled.toSet())
        // The cache's versions are sent unchanged, before any pull updates them.
        assertEquals(ALL.associateWith { 3L }, api.sentVersions)
        assertEquals(setOf("products", "stores"), reports.map { it.entityType }.toSet())
        // 당긴 엔티티는 서버 버전으로 올라가고, 건너뛴 엔티티는 그대로다.
        assertEquals(4L, cache.versions["products"])
        assertEquals(3L, cache.versions["ads"])
        // The ack map is the sent local versions with the pulled entities raised: products and
        // stores go from 3 to 4, every other type stays at 3.
        assertEquals(listOf(SyncTrigger.FCM to (ALL.associateWith { 3L } + ("products" to 4L) + ("stores" to 4L))), api.acks)
    }

    @Test fun firstSyncAndAFailedVersionPingPullEverythingButKeepNoVersion() = runBlocking {
        // 로컬 버전이 없으면 서버가 "변경 없음"이라 해도 당긴다.
        val fresh = FakeCache()
        // Nothing is flagged as updated, but a new cache has no local version, so each entity is
        // pulled and then saved at the server's version 1.
        val api = FakeApi(versions(1L, updated = emptySet()))
        SyncEngine(api, fresh).syncAll(SyncTrigger.BOOT)
        assertEquals(ALL.toSet(), api.pulled.toSet())
        assertEquals(ALL.associateWith { 1L }, fresh.versions)

        // /versions 가 실패하면 모두 당기되, 버전 정보가 없으니 저장된 버전은 비워 다음에 다시 본다.
        val cache = FakeCache().apply { ALL.forEach { versions[it] = 2L } }
        // A null version response models the version check failing.
        val down = FakeApi(null)
        SyncEngine(down, cache).syncAll(SyncTrigger.RECONNECT)
        assertEquals(ALL.toSet(), down.pulled.toSet())
        // With no server version known, nothing is saved back, so the versions cleared by
        // replaceAll stay null and the next run compares again.
        assertTrue(ALL.all { cache.versions[it] == null })
        // An ack is still sent after the failed check, with an empty version map.
        assertEquals(SyncTrigger.RECONNECT to emptyMap<String, Long>(), down.acks.single())
    }

    @Test fun aFailingEntityIsCountedAndKeepsItsOldVersionWhileTheOthersGoOn() = runBlocking {
        val cache = FakeCache().apply { ALL.forEach { versions[it] = 1L } }
        // products and ads are flagged, but products throws; stores is pulled as well.
        val api = FakeApi(versions(2L, updated = setOf("products", "ads")), failing = setOf("products"))
        val engine = SyncEngine(api, cache)
        val reports = engine.syncAll(SyncTrigger.MANUAL)
        // Only products fails, so the count is 1 and the reports hold only the two entities that
        // succeeded.
        assertEquals(1, engine.lastFailedCount)
        assertEquals(setOf("ads", "stores"), reports.map { it.entityType }.toSet())
        // products keeps its old version 1, so the next run still sees it as behind; ads moves to
        // 2.
        assertEquals(1L, cache.versions["products"])
        assertEquals(2L, cache.versions["ads"])

        // 아무것도 당기지 않은 실행은 ack 하지 않는다(stores 까지 실패).
        val none = FakeApi(versions(2L, emptySet()), failing = setOf("stores"))
        // stores is the only entity pulled here and it fails, so there are no reports and, as the
        // next check shows, no ack.
        assertTrue(SyncEngine(none, cache).syncAll(SyncTrigger.AD_IDLE).isEmpty())
        assertTrue(none.acks.isEmpty())
    }

    @Test fun snapshotReplacesADiffMergesAndRowsAreKeyedPerEntity() = runBlocking {
        val cache = FakeCache()
        var since: String? = "unset"
        // The payload lambda records the since it receives: null gets a snapshot, anything else
        // gets a diff.
        val api = FakeApi(null) { e, s ->
            since = s
            // The third row has no id field, so the engine drops it and the snapshot reports 2
            // rows.
            if (s == null) SyncPayload("snapshot", listOf(row("a"), row("b"), Json.parseToJsonElement("""{"name":"no id"}""")), emptyList(), "t1")
            else SyncPayload("diff", listOf(row("c")), listOf("a"), "t2")
        }
        val engine = SyncEngine(api, cache)
        // The two numbers in each report match the payload: 2 rows and 0 tombstones here, 1 row
        // and 1 tombstone in the diff below.
        assertEquals(SyncReport("products", "snapshot", 2, 0), engine.syncEntity("products"))
        assertNull(since)
        assertEquals(setOf("a", "b"), cache.rows["products"]!!.keys)
        // 다음 요청은 받은 serverTime 부터, 변경분만 합치고 tombstone 은 지운다.
        assertEquals(SyncReport("products", "diff", 1, 1), engine.syncEntity("products"))
        // The second call passes the serverTime t1 stored by the first.
        assertEquals("t1", since)
        // The tombstone removes a and the diff adds c, turning {a, b} into {b, c}.
        assertEquals(setOf("b", "c"), cache.rows["products"]!!.keys)

        // 광고는 adId, 번역은 translationKey 로 — 없으면 id 로 물러선다.
        assertEquals("ad-1", SyncEngine.extractId("ads", row("ad-1", "adId")))
        assertEquals("kiosk.x", SyncEngine.extractId("i18n", row("kiosk.x", "translationKey")))
        assertEquals("p-1", SyncEngine.extractId("ads", row("p-1")))
        // products does not read adId, so a row whose only key is adId yields no id.
        assertNull(SyncEngine.extractId("products", row("ad-1", "adId")))
    }
}
