package kr.co.selraria.order.core.cache

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kr.co.selraria.order.core.i18n.Strings
import kr.co.selraria.order.core.network.DeviceKeyStore
import kr.co.selraria.order.core.sync.SyncTrigger
import kr.co.selraria.order.di.AppModule
import kr.co.selraria.order.feature.catalog.CatalogRepository
import kr.co.selraria.order.feature.catalog.CategoryRepository
import kr.co.selraria.order.feature.catalog.StoreRepository
import kr.co.selraria.order.feature.idlead.AdsRepository
import kr.co.selraria.order.start.KioskAppTest
import kr.co.selraria.order.start.KioskHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 동기화가 서버 대역에서 Room 캐시로 당겨 온 것과 그 위의 저장소들, 그리고 캐시 SQL 자체(Robolectric 의 SQLite). */
class CacheSyncTest : KioskAppTest() {

    /**
     * Each call builds a new in-memory AppDatabase, so every test that calls it starts with empty
     * tables and never touches the app's file database.
     */
    private fun memoryDao() = Room.inMemoryDatabaseBuilder(host.app, AppDatabase::class.java).build().cacheDao()

    /**
     * Makes a cache row with updatedAt 0. The JSON defaults to just the id, which is enough
     * wherever only ids or row counts are checked.
     */
    private fun row(type: String, id: String, json: String = """{"id":"$id"}""") = CachedEntity(type, id, json, 0L)

    private fun syncPaths(from: Int) =
        server.dump("requests").drop(from).map { it.jsonObject["path"]!!.jsonPrimitive.content }.filter { "/sync/" in it && "versions" !in it && "ack" !in it }

    @Test fun syncPullsTheStandInIntoTheCacheAndTheRepositoriesReadIt() = runBlocking {
        val dao = memoryDao()
        // 등록 확인(ProvisioningViewModel)과 세션 적재(KioskAdminViewModel)가 남기는 키와 단말 id.
        val keys = DeviceKeyStore(host.app).apply { tabletKey = KioskHost.ANDROID_ID; tabletId = "tab-101" }
        // The engine and the repositories below share one dao, so every assertion reads exactly
        // what this sync wrote.
        val api = AppModule.provideKioskApi(keys)
        val engine = AppModule.provideSyncEngine(api, dao, keys)

        engine.syncAll(SyncTrigger.BOOT)
        val catalog = CatalogRepository(dao)
        assertEquals("신라면 컵", catalog.product("p-shin-cup")!!.nameI18n["ko"])
        val bibimbap = catalog.product("p-bibimbap")!!
        // Pins both the order of the option groups and each group's required flag as stored by the
        // sync.
        assertEquals(listOf("og-rice-size" to true, "og-extra" to false), bibimbap.optionGroups.map { it.groupId to it.isRequired })
        assertEquals(listOf("cat-cvs", "cat-goods", "cat-kfood", "cat-kbeauty"), CategoryRepository(dao).topLevel().map { it.id })
        assertEquals(3, CategoryRepository(dao).childrenOf("cat-cvs").size)
        assertEquals("B", StoreRepository(dao).bundleRoles()["store-bibim"])
        assertTrue(StoreRepository(dao).brands().any { it.id == "store-cvs" })
        // 꺼진 광고는 내려오지 않는다.
        assertEquals(listOf("ad-spring-spa", "ad-kfood-night"), AdsRepository(dao).slides().map { it.adId })
        // reload() runs after the sync has filled the i18n rows, so t() answers from the server's
        // translations.
        val strings = Strings(dao).apply { reload() }
        assertEquals("Recently viewed", strings.t("kiosk.hub.recent", "en"))

        // 상품 하나가 바뀌고 하나가 빠지면, 다음 동기화는 상품(과 늘 당기는 매장)만 받아 합친다.
        server.upsert("products", """{"id":"p-shin-cup","nameI18n":{"ko":"신라면 큰컵","en":"Shin Big Cup"}}""")
        server.remove("products", "p-cass-beer")
        // Request count before the second sync, so syncPaths sees only that sync's calls.
        val before = server.dump("requests").size
        engine.syncAll(SyncTrigger.FCM)
        // Only products and stores are fetched, not every type as on BOOT.
        assertEquals(setOf("/v1/kiosk/sync/products", "/v1/kiosk/sync/stores"), syncPaths(before).toSet())
        assertEquals("신라면 큰컵", catalog.product("p-shin-cup")!!.nameI18n["ko"])
        assertNull(catalog.product("p-cass-beer"))
        // The removed product is gone and the changed one is merged in place, leaving 11 products
        // in the cache.
        assertEquals(11, catalog.products().size)
        val ack = server.dump("syncAcks").last().jsonObject
        assertEquals("fcm", ack["syncType"]!!.jsonPrimitive.content)
        // The ack reports the new products version, 3, under versions.products.
        assertEquals(3L, ack["versions"]!!.jsonObject["products"]!!.jsonPrimitive.long)
    }

    /**
     * noticesIfChanged(null) fetches unconditionally. Sending back the returned ETag gets 304
     * while nothing changed. After an upsert the same old ETag gets 200 and the new body.
     */
    @Test fun noticesAnswerNotModifiedToTheirOwnETagUntilTheyChange() = runBlocking {
        val api = AppModule.provideKioskApi(DeviceKeyStore(host.app).apply { tabletKey = KioskHost.ANDROID_ID })
        val first = api.noticesIfChanged(null)
        val etag = first.headers()["ETag"]!!
        assertEquals(200, first.code())
        assertEquals(304, api.noticesIfChanged(etag).code())
        server.upsert("notices", """{"id":"notice-new","messageI18n":{"ko":"새 공지"}}""")
        val changed = api.noticesIfChanged(etag)
        assertEquals(200, changed.code())
        assertTrue(changed.body()!!.any { it.messageI18n["ko"] == "새 공지" })
    }

    @Test fun cacheSqlKeepsEachTypeApartAndTheCursorsTheirOwnColumns() = runBlocking {
        val dao = memoryDao()
        dao.replaceAll("products", listOf(row("products", "a"), row("products", "b")), "t1")
        dao.replaceAll("stores", listOf(row("stores", "a")), "t1")
        // 버전만 올리면 서버 시각은 남고(ON CONFLICT), 없던 행은 빈 시각으로 생긴다.
        dao.saveVersion("products", 5)
        // ads has no cached rows at all, so a cursor row exists independently of any entities.
        dao.saveVersion("ads", 2)
        assertEquals("t1", dao.lastServerTime("products"))
        assertEquals(5L, dao.lastVersion("products"))
        assertEquals("", dao.lastServerTime("ads"))
        // stores got a server time from replaceAll but never a version, so its version reads null.
        assertNull(dao.lastVersion("stores"))

        // 변경분 위에 tombstone: 둘 다에 있는 id 는 지워지고, 커서는 새 시각에 버전 없음.
        dao.applyDiff("products", listOf(row("products", "a", """{"id":"a","v":2}"""), row("products", "c")), listOf("b", "c"), "t2")
        assertEquals(listOf("""{"id":"a","v":2}"""), dao.findAll("products").map { it.json })
        assertEquals("t2", dao.lastServerTime("products"))
        assertNull(dao.lastVersion("products"))
        // Replacing products with an empty list empties only products; the stores row survives.
        dao.replaceAll("products", emptyList(), "t3")
        assertTrue(dao.findAll("products").isEmpty())
        assertEquals(listOf("a"), dao.findAll("stores").map { it.entityId })

        // 대기 주문: 보낸 것은 빼고 오래된 순, 재시도 횟수로 stranded.
        dao.savePendingOrder(PendingOrder("o2", "{}", createdAt = 2, attempts = 0))
        dao.savePendingOrder(PendingOrder("o1", "{}", createdAt = 1, attempts = 2))
        dao.savePendingOrder(PendingOrder("o3", "{}", createdAt = 0, attempts = 9, sent = true))
        // o3 is marked sent and is left out. o1 (createdAt 1) comes before o2 (createdAt 2) even
        // though it was saved later.
        assertEquals(listOf("o1", "o2"), dao.pendingOrders().map { it.trid })
        assertEquals(2, dao.pendingOrderCount())
        dao.bumpPendingAttempts("o1")
        // The bump takes o1's attempts from 2 to 3, so with threshold 3 it counts as stranded
        // while o2 at 0 does not: an order whose attempts equal the threshold is counted.
        assertEquals(1, dao.strandedOrderCount(3))
        dao.deletePendingOrder("o1")
        assertEquals(1, dao.pendingOrderCount())
        dao.savePendingCancel(PendingCancel("c1", "order-1", "{}", 1, 0))
        // After stranding, the cancel still counts as pending and is also counted as stranded at
        // threshold 5.
        dao.strandPendingCancel("c1", 5)
        assertEquals(1, dao.pendingCancelCount())
        assertEquals(1, dao.strandedCancelCount(5))

        // 이벤트 큐: 가장 먼저 쌓인 것부터 버리고, 음수는 전부.
        listOf("e3" to 3L, "e1" to 1L, "e2" to 2L).forEach { (id, at) -> dao.savePendingEvent(PendingEvent(id, "{}", at)) }
        // e1 has the smallest timestamp and is dropped, though it was saved second. The dropping
        // goes by timestamp, not by insertion order, and the list is sorted before comparing
        // because the read order is not pinned.
        dao.dropOldestEvents(1)
        assertEquals(listOf("e2", "e3"), dao.pendingEvents(10).map { it.id }.sorted())
        dao.dropOldestEvents(-1)
        assertEquals(0, dao.pendingEventCount())
    }

    @Test fun anOldDatabaseMigratesToTheCurrentSchemaAndKeepsItsRows() = runBlocking {
        // v1: 버전 열 없는 커서, 보냄 표시 없는 대기 주문, 나중 테이블들은 아직 없음.
        // 앱이 시작하며 이미 v7 로 만든 파일은 지우고 그 자리에 옛 파일을 둔다.
        host.app.deleteDatabase("selraria-order.db")
        // The parent directory is created so SQLiteDatabase can create the file at the exact path
        // Room will open.
        val file = host.app.getDatabasePath("selraria-order.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE cached_entity (entityType TEXT NOT NULL, entityId TEXT NOT NULL, json TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(entityType, entityId))")
            db.execSQL("CREATE TABLE sync_state (entityType TEXT NOT NULL, serverTime TEXT, PRIMARY KEY(entityType))")
            db.execSQL("CREATE TABLE pending_order (trid TEXT NOT NULL, orderRequestJson TEXT NOT NULL, createdAt INTEGER NOT NULL, attempts INTEGER NOT NULL, PRIMARY KEY(trid))")
            db.execSQL("INSERT INTO cached_entity VALUES ('products', 'p1', '{}', 0)")
            db.execSQL("INSERT INTO sync_state VALUES ('products', 't0')")
            db.execSQL("INSERT INTO pending_order VALUES ('o1', '{}', 1, 0)")
            // Setting the SQLite user_version to 1 makes Room treat the file as schema 1 and run
            // its migrations up to the current version.
            db.version = 1
        }
        // 앱이 여는 그대로: Room 이 마이그레이션 뒤 스키마를 엔티티와 대조한다.
        val dao = AppModule.provideDatabase(host.app).cacheDao()
        assertEquals(listOf("p1"), dao.findAll("products").map { it.entityId })
        assertEquals("t0", dao.lastServerTime("products"))
        // The migrated cursor keeps its old server time t0, and its version column starts null.
        assertNull(dao.lastVersion("products"))
        assertEquals(listOf("o1"), dao.pendingOrders().map { it.trid })
        dao.saveVersion("products", 4)
        assertEquals(4L, dao.lastVersion("products"))
        // The diagnostic events table exists after migration and starts empty.
        assertEquals(0, dao.diagnosticEventCount())
    }

    @Test fun stringsTakeTheCacheThenTheBundleThenKoreanThenTheKey() = runBlocking {
        val dao = memoryDao()
        fun tr(key: String, vararg t: Pair<String, String>) =
            row("i18n", key, """{"translationKey":"$key","translations":{${t.joinToString(",") { (l, v) -> "\"$l\":\"$v\"" }}}}""")
        dao.replaceAll(
            "i18n",
            listOf(tr("kiosk.hub.recent", "ko" to "최근", "en" to "Seen lately"), tr("kiosk.only.ko", "ko" to "한국어만"), row("i18n", "broken", "{")),
            "t1",
        )
        val strings = Strings(dao).apply { reload() }
        // A cached translation wins over the bundled one for the same key.
        assertEquals("Seen lately", strings.t("kiosk.hub.recent", "en"))
        // This key has no cached row, so the bundled English string answers.
        assertEquals("Order", strings.t("kiosk.ui23.order", "en"))
        // A cached key without English falls back to its Korean text.
        assertEquals("한국어만", strings.t("kiosk.only.ko", "en"))
        // A key found nowhere is returned as the key itself.
        assertEquals("kiosk.none", strings.t("kiosk.none", "en"))
    }
}
