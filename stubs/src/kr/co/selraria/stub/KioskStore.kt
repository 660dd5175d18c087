// 키오스크 서버 대역(stand-in)의 메모리 저장소와 업무 규칙 — 로컬 실행과 테스트용.
// kiosk-data.json 으로 채우고, 모든 응답은 이 저장소에서 계산한다(고정 응답 없음).
package kr.co.selraria.stub

import java.security.MessageDigest
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 한 컬렉션: id → 행, 행마다 마지막 변경 시각, 지운 행의 시각(동기화 tombstone). */
internal class Coll(val idKey: String) {
    val rows = LinkedHashMap<String, JsonObject>()
    val stamps = HashMap<String, Instant>()
    val removed = LinkedHashMap<String, Instant>()
}

internal class KioskStore(seed: JsonObject, private val clock: Clock) {
    /** 미디어 URL 의 앞부분. 서버가 포트를 잡은 뒤 정한다. */
    var baseUrl: String = "http://127.0.0.1/"
    var orderIntakeOpen = true

    private val colls = LinkedHashMap<String, Coll>()
    private val logs = LinkedHashMap<String, MutableList<JsonObject>>()
    private var release: JsonObject = seed.o("appRelease") ?: JsonObject(emptyMap())
    private val versions = LinkedHashMap<String, Long>()
    private var lastStamp: Instant = Instant.EPOCH
    private val counters = HashMap<String, Long>()
    private val bootAt: Instant

    init {
        for ((name, v) in seed) if (v is JsonArray) {
            val c = coll(name)
            v.filterIsInstance<JsonObject>().forEach { row -> c.rows[idOf(c, row)] = row }
        }
        SYNC_ENTITIES.forEach { versions[it] = 1L }
        bootAt = stamp()
        colls.values.forEach { c -> c.rows.keys.forEach { c.stamps[it] = bootAt } }
    }

    // ── 공통 ───────────────────────────────────────────────
    private fun coll(name: String) = colls.getOrPut(name) { Coll(ID_KEYS[name] ?: "id") }
    private fun idOf(c: Coll, row: JsonObject) = row.s(c.idKey) ?: throw IllegalArgumentException("행에 ${c.idKey} 가 없다: $row")
    private fun rows(name: String) = coll(name).rows
    private fun log(name: String, row: JsonObject) {
        val l = logs.getOrPut(name) { mutableListOf() }
        l += row
        if (l.size > LOG_LIMIT) l.removeAt(0)
    }
    private fun next(counter: String): Long = (counters[counter] ?: 0L).plus(1).also { counters[counter] = it }

    /** 컬렉션에서 아직 쓰이지 않은 다음 번호와 id. */
    private fun newId(name: String, prefix: String, digits: Int = 5): Pair<Long, String> {
        while (true) {
            val n = next(name)
            val id = "$prefix-" + n.toString().padStart(digits, '0')
            if (id !in rows(name) && rows(name).values.none { it.s("tabletId") == id }) return n to id
        }
    }

    /** 단조 증가 서버 시각 — 같은 밀리초에 두 번 불려도 뒤의 값이 크다. */
    private fun stamp(): Instant {
        var t = clock.instant().truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
        if (t <= lastStamp) t = lastStamp.plusMillis(1)
        lastStamp = t
        return t
    }
    private fun nowIso() = iso(stamp())
    private fun kstNow(): ZonedDateTime = clock.instant().atZone(KST)

    private fun put(name: String, row: JsonObject) {
        val c = coll(name)
        val id = idOf(c, row)
        c.rows[id] = row
        c.removed.remove(id)
        touch(name, id)
    }

    /** 변경 표시: 행 시각 갱신, 동기화 엔티티면 version 증가, 딸린 상품도 함께. */
    private fun touch(name: String, id: String) {
        coll(name).stamps[id] = stamp()
        versions[name]?.let { versions[name] = it + 1 }
        when (name) {
            "optionGroups" -> rows("products").values.filter { p -> p.a("optionLinks").any { it.s("groupId") == id } }
                .forEach { touch("products", it.s("id")!!) }
            "stores" -> rows("products").values.filter { it.s("storeId") == id }.forEach { touch("products", it.s("id")!!) }
        }
    }

    fun media(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> baseUrl + "media/" + path
    }

    /** 데이터 어딘가가 가리키는 미디어 경로인지. */
    fun mediaKnown(path: String): Boolean {
        fun has(e: JsonElement): Boolean = when (e) {
            is JsonPrimitive -> e.isString && e.content == path
            is JsonObject -> e.values.any(::has)
            is JsonArray -> e.any(::has)
        }
        return has(release) || colls.values.any { c -> c.rows.values.any(::has) }
    }

    private fun ko(m: JsonObject?): String? = m?.s("ko") ?: m?.values?.firstOrNull()?.let { (it as? JsonPrimitive)?.content }

    // ── 단말 ───────────────────────────────────────────────
    fun tabletByKey(key: String?): JsonObject? =
        key?.let { k -> rows("tablets").values.firstOrNull { (it.s("key") ?: it.s("androidId")) == k && it.b("revoked") != true } }

    private fun tabletRef(t: JsonObject) = t.s("androidId")!!
    private fun fresh(t: JsonObject) = rows("tablets")[tabletRef(t)]!!
    private fun updateTablet(t: JsonObject, vararg f: Pair<String, Any?>) = put("tablets", fresh(t).with(*f))

    private fun site(t: JsonObject): JsonObject = rows("sites")[t.s("siteId")] ?: throw ApiError(409, "site_not_found")
    private fun room(t: JsonObject, site: JsonObject): JsonObject? = site.a("rooms").firstOrNull { it.s("id") == t.s("roomId") }

    fun provisionStatus(androidId: String): JsonObject {
        val t = rows("tablets")[androidId]?.takeIf { it.b("revoked") != true }
        if (t == null) {
            // 모르는 단말은 등록 대기 목록에 남긴다 — 운영자가 보고 등록한다.
            val prev = rows("pendingDevices")[androidId]
            put("pendingDevices", obj("id" to androidId, "firstSeenAt" to (prev?.s("firstSeenAt") ?: nowIso()), "lastSeenAt" to nowIso()))
        }
        return obj("registered" to (t != null))
    }

    fun addTablet(androidId: String, roomId: String?, siteId: String?): String {
        val old = rows("tablets")[androidId]
        val site = siteId ?: old?.s("siteId") ?: rows("sites").keys.firstOrNull() ?: throw IllegalArgumentException("사이트가 없다")
        require(site in rows("sites")) { "모르는 사이트: $site" }
        if (roomId != null) require(rows("sites")[site]!!.a("rooms").any { it.s("id") == roomId }) { "모르는 객실: $roomId" }
        val tabletId = old?.s("tabletId") ?: newId("tablets", "tab", 3).second
        val row = (old ?: obj("androidId" to androidId, "isKioskLocked" to false, "ksnetTerminalId" to "DPT0%06d".format(next("terminal"))))
            .with("tabletId" to tabletId, "siteId" to site, "roomId" to (roomId ?: old?.s("roomId")), "revoked" to null)
        put("tablets", row)
        coll("pendingDevices").rows.remove(androidId)
        return tabletId
    }

    fun assignRoom(androidId: String, roomId: String?) {
        val t = rows("tablets")[androidId] ?: throw IllegalArgumentException("모르는 단말: $androidId")
        if (roomId != null) require(site(t).a("rooms").any { it.s("id") == roomId }) { "모르는 객실: $roomId" }
        put("tablets", t.with("roomId" to roomId))
    }

    fun revokeTablet(androidId: String) {
        val t = rows("tablets")[androidId] ?: throw IllegalArgumentException("모르는 단말: $androidId")
        put("tablets", t.with("revoked" to true))
    }

    fun session(t: JsonObject): JsonObject {
        val site = site(t)
        val room = room(t, site)
        val d = site.o("delivery")
        val pickup = site.o("pickupPoint")
        return obj(
            "tabletId" to t.s("tabletId"), "siteId" to site.s("id"), "roomId" to room?.s("id"),
            "isKioskLocked" to (t.b("isKioskLocked") ?: false), "ksnetTerminalId" to t.s("ksnetTerminalId"),
            "siteName" to ko(site.o("nameI18n")), "roomNumber" to room?.s("number"),
            "siteNameI18n" to site.o("nameI18n"), "roomNameI18n" to room?.o("nameI18n"),
            "deliveryBaseFee" to d?.l("baseFee"), "deliveryHasSurcharge" to ((d?.l("extraStoreFee") ?: 0L) > 0L),
            "logoUrl" to media(site.s("logoUrl")), "logoDarkUrl" to media(site.s("logoDarkUrl")),
            "guestFacingPhone" to site.s("guestFacingPhone"), "convenienceStoreId" to site.s("convenienceStoreId"),
            "pickupPolicy" to site.s("pickupPolicy"), "pickupPointName" to pickup?.s("name"),
            "pickupPointFloor" to pickup?.s("floor"), "pickupPointDescription" to pickup?.s("description"),
        )
    }

    fun registerFcmToken(t: JsonObject, body: JsonObject): JsonObject {
        val token = body.reqS("fcmToken").takeIf { it.isNotBlank() } ?: throw ApiError(422, "invalid_fcm_token")
        updateTablet(t, "fcmToken" to token, "fcmTokenUpdatedAt" to nowIso())
        return obj("ok" to true)
    }

    // ── 허브: 타일, 언어, 사전, 공지 ───────────────────────
    private fun forSite(row: JsonObject, t: JsonObject): Boolean {
        val ids = (row["siteIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return true
        return t.s("siteId") in ids
    }

    fun hub(t: JsonObject): JsonArray = JsonArray(
        rows("tiles").values.filter { it.s("status") != "hidden" && forSite(it, t) }.sortedBy { it.i("sortOrder") ?: 0 }.map {
            obj(
                "id" to it.s("id"), "tileKey" to it.s("tileKey"), "titleI18n" to it.o("titleI18n"), "subtitleI18n" to it.o("subtitleI18n"),
                "badgeI18n" to it.o("badgeI18n"), "badgeTone" to it.s("badgeTone"), "imageUrl" to media(it.s("imageUrl")),
                "categoryL1Id" to it.s("categoryL1Id"), "status" to (it.s("status") ?: "active"), "sortOrder" to (it.i("sortOrder") ?: 0),
            )
        },
    )

    fun languages(): JsonArray = JsonArray(
        rows("languages").values.filter { it.b("enabled") != false }.sortedBy { it.i("sortOrder") ?: 0 }
            .map { obj("code" to it.s("code"), "nativeName" to it.s("nativeName"), "flagEmoji" to it.s("flagEmoji")) },
    )

    /** 한 언어의 평면 사전 {key: 문구}. 그 언어에 없는 키는 한국어로 채운다. */
    fun dictionary(lang: String): JsonObject = obj(
        *rows("i18n").values.mapNotNull { row ->
            val tr = row.o("translations") ?: return@mapNotNull null
            row.s("translationKey")!! to (tr.s(lang)?.takeIf { it.isNotBlank() } ?: tr.s("ko"))
        }.toTypedArray(),
    )

    /** 지금 보이는 공지와 그 내용의 ETag. */
    fun notices(t: JsonObject): Pair<JsonArray, String> {
        val now = clock.instant()
        val list = rows("notices").values.filter { n ->
            (n.s("siteId") == null || n.s("siteId") == t.s("siteId")) &&
                (parseInstant(n.s("startAt"))?.let { it <= now } ?: true) &&
                (parseInstant(n.s("endAt"))?.let { it > now } ?: true)
        }.sortedWith(compareBy({ it.i("sortOrder") ?: 0 }, { it.s("id") })).map { n ->
            obj(
                "id" to n.s("id"), "messageI18n" to n.o("messageI18n"), "origin" to (n.s("origin") ?: "site"),
                "startAt" to n.s("startAt"), "endAt" to n.s("endAt"),
                "updatedAt" to (n.s("updatedAt") ?: iso(coll("notices").stamps[n.s("id")] ?: bootAt)),
            )
        }
        val arr = JsonArray(list)
        val digest = MessageDigest.getInstance("SHA-256").digest(arr.toString().toByteArray())
        return arr to "\"" + digest.take(12).joinToString("") { "%02x".format(it) } + "\""
    }

    // ── 동기화 ─────────────────────────────────────────────
    private fun visible(entity: String, row: JsonObject) = when (entity) {
        "products" -> row.s("status") != "hidden"
        else -> row.b("active") != false
    }

    private fun syncRow(entity: String, row: JsonObject): JsonObject = when (entity) {
        "products" -> productRow(row)
        "ads" -> obj(
            "adId" to row.s("id"), "sortOrder" to (row.i("sortOrder") ?: 0),
            "advertisement" to obj(
                "id" to row.s("id"), "mediaType" to (row.s("mediaType") ?: "image"), "contentUrl" to media(row.s("media")),
                "durationSec" to (row.i("durationSec") ?: 10), "titleI18n" to row.o("titleI18n"),
            ),
        )
        else -> row.with("iconUrl" to media(row.s("iconUrl")), "imageUrl" to media(row.s("imageUrl")))
    }

    fun sync(entity: String, since: String?): JsonObject {
        if (entity !in SYNC_ENTITIES) throw ApiError(404, "unknown_entity_type", mapOf("entityType" to entity))
        val c = coll(entity)
        val sinceAt = parseInstant(since)
        // 커서가 없거나 이 서버가 뜨기 전 것이면 지운 행을 알 수 없으니 전량을 준다.
        val snapshot = sinceAt == null || sinceAt < bootAt
        val serverTime = stamp()
        val changed = c.rows.filter { (id, _) -> snapshot || c.stamps[id]!! > sinceAt!! }
        val rows = changed.values.filter { visible(entity, it) }.map { syncRow(entity, it) }
        val tombstones = if (snapshot) emptyList() else
            (c.removed.filterValues { it > sinceAt!! }.keys + changed.filterValues { !visible(entity, it) }.keys)
                .map { obj("entityId" to it) }
        return obj("mode" to if (snapshot) "snapshot" else "diff", "entityType" to entity, "rows" to rows,
            "tombstones" to tombstones, "serverTime" to iso(serverTime))
    }

    fun syncVersions(query: Map<String, String>): JsonObject = obj(
        "versions" to SYNC_ENTITIES.associateWith { e ->
            val v = versions[e]!!
            obj("version" to v, "hasUpdate" to (query["v_$e"]?.toLongOrNull() != v))
        },
        "serverTime" to nowIso(),
    )

    fun syncAck(t: JsonObject, body: JsonObject): JsonObject {
        val type = body.reqS("syncType")
        val acked = body.o("versions") ?: JsonObject(emptyMap())
        val at = nowIso()
        log("syncAcks", obj("tabletId" to t.s("tabletId"), "syncType" to type, "versions" to acked, "receivedAt" to at))
        updateTablet(t, "syncedVersions" to acked, "lastSyncAckAt" to at)
        return obj("ok" to true, "syncType" to type, "receivedAt" to at)
    }

    // ── 카탈로그 ───────────────────────────────────────────
    private class Group(val id: String, val required: Int, val max: Int, val options: List<JsonObject>)

    private fun groupsOf(p: JsonObject): List<Group> = p.a("optionLinks").mapNotNull { link ->
        val g = rows("optionGroups")[link.s("groupId")]?.takeIf { it.b("isActive") != false } ?: return@mapNotNull null
        val isRequired = link.b("isRequiredOverride") ?: g.b("isRequired") ?: false
        Group(g.s("id")!!, maxOf(g.i("minSelect") ?: 0, if (isRequired) 1 else 0), g.i("maxSelect") ?: 1, g.a("options"))
    }

    private fun managesStock(p: JsonObject) = rows("stores")[p.s("storeId")]?.b("managesStock") == true
    private fun stockOf(p: JsonObject): Int? = if (managesStock(p)) p.i("stock") else null
    private fun productStatus(p: JsonObject): String {
        val st = p.s("status") ?: "active"
        return if (st == "active" && (stockOf(p) ?: 1) <= 0) "soldout" else st
    }

    private fun productRow(p: JsonObject): JsonObject {
        val links = p.a("optionLinks").mapNotNull { link ->
            val g = rows("optionGroups")[link.s("groupId")] ?: return@mapNotNull null
            obj(
                "groupId" to g.s("id"), "isRequiredOverride" to link.b("isRequiredOverride"),
                "group" to obj(
                    "id" to g.s("id"), "nameI18n" to g.o("nameI18n"), "isRequired" to (g.b("isRequired") ?: false),
                    "minSelect" to (g.i("minSelect") ?: 0), "maxSelect" to (g.i("maxSelect") ?: 1), "isActive" to (g.b("isActive") ?: true),
                    "items" to g.a("options").map { o ->
                        obj("option" to obj("id" to o.s("id"), "nameI18n" to o.o("nameI18n"), "price" to (o.l("price") ?: 0L), "isActive" to (o.b("isActive") ?: true)))
                    },
                ),
            )
        }
        return p.with("stock" to null, "optionLinks" to links, "imageUrl" to media(p.s("imageUrl")),
            "status" to productStatus(p), "currentStock" to stockOf(p))
    }

    /** 매장 영업 판정 — 앱의 StoreHours 와 같은 규칙(KST, 0=일요일, 자정 넘김 영업). */
    private fun storeOpen(store: JsonObject, now: ZonedDateTime): Boolean {
        if (store.b("acceptingOrders") == false) return false
        val hours = store.a("weeklyHours").mapNotNull { h ->
            Triple(h.i("dayOfWeek") ?: return@mapNotNull null, h.s("openTime") ?: return@mapNotNull null, h.s("closeTime") ?: return@mapNotNull null)
        }
        if (hours.isEmpty()) return true
        val day = now.dayOfWeek.value % 7
        val hm = "%02d:%02d".format(now.hour, now.minute)
        val prev = hours.firstOrNull { it.first == (day + 6) % 7 }
        if (prev != null && prev.third <= prev.second && hm < prev.third) return true
        val row = hours.firstOrNull { it.first == day } ?: return false
        if (hm < row.second) return false
        return row.third <= row.second || hm < row.third
    }

    // ── 장바구니 가격 계산 ──────────────────────────────────
    private class Priced(
        val lines: List<JsonObject>, val storeIds: List<String>, val itemsTotal: Long, val taxFree: Long,
        val discount: Long, val deliveryFee: Long, val eta: JsonObject?,
    ) {
        val amount get() = itemsTotal - discount + deliveryFee
    }

    private fun price(t: JsonObject, req: JsonObject, delivery: Boolean): Priced {
        val items = req.a("items")
        if (items.isEmpty()) throw ApiError(422, "empty_cart")
        val now = kstNow()
        val lines = items.map { item ->
            val pid = item.reqS("productId")
            val qty = item.reqL("quantity")
            val unit = item.reqL("unitPrice")
            val p = rows("products")[pid]?.takeIf { it.s("status") != "hidden" }
                ?: throw ApiError(422, "product_not_found", mapOf("productId" to pid))
            if (qty < 1) throw ApiError(422, "invalid_quantity", mapOf("productId" to pid))
            val store = rows("stores")[p.s("storeId")] ?: throw ApiError(422, "product_not_found", mapOf("productId" to pid))
            if (!storeOpen(store, now)) throw ApiError(409, "store_closed", mapOf("storeId" to store.s("id")))
            if (productStatus(p) != "active") throw ApiError(409, "soldout", mapOf("productId" to pid))
            if (unit != p.l("sellPrice")) throw ApiError(409, "price_mismatch", mapOf("productId" to pid, "sellPrice" to p.l("sellPrice")))
            val groups = groupsOf(p)
            val chosen = item.a("selectedOptions").map { sel ->
                val gid = sel.reqS("optionGroupId")
                val oid = sel.reqS("optionId")
                val g = groups.firstOrNull { it.id == gid } ?: throw ApiError(422, "option_not_found", mapOf("optionGroupId" to gid))
                val o = g.options.firstOrNull { it.s("id") == oid && it.b("isActive") != false }
                    ?: throw ApiError(422, "option_not_found", mapOf("optionId" to oid))
                if (sel.reqL("price") != (o.l("price") ?: 0L)) throw ApiError(409, "price_mismatch", mapOf("optionId" to oid, "price" to o.l("price")))
                g to o
            }
            for (g in groups) {
                val n = chosen.count { it.first === g }
                if (n < g.required) throw ApiError(422, "option_required", mapOf("productId" to pid, "optionGroupId" to g.id))
                if (n > g.max) throw ApiError(422, "option_limit_exceeded", mapOf("productId" to pid, "optionGroupId" to g.id))
            }
            val optionsTotal = chosen.sumOf { it.second.l("price") ?: 0L }
            obj(
                "productId" to pid, "storeId" to store.s("id"), "nameI18n" to p.o("nameI18n"), "quantity" to qty, "unitPrice" to unit,
                "options" to chosen.map { (g, o) -> obj("optionGroupId" to g.id, "optionId" to o.s("id"), "nameI18n" to o.o("nameI18n"), "price" to (o.l("price") ?: 0L)) },
                "lineTotal" to (unit + optionsTotal) * qty, "taxType" to (p.s("taxType") ?: "taxable"),
            )
        }
        for ((pid, ls) in lines.groupBy { it.s("productId")!! }) {
            val stock = stockOf(rows("products")[pid]!!) ?: continue
            if (ls.sumOf { it.l("quantity")!! } > stock) throw ApiError(409, "insufficient_stock", mapOf("productId" to pid, "available" to stock))
        }
        val storeIds = lines.map { it.s("storeId")!! }.distinct()
        if (req.reqS("storeId") !in storeIds) throw ApiError(422, "store_mismatch", mapOf("storeId" to req.s("storeId")))
        // 묶음 규칙: "B" 는 "C" 와 함께 묶을 수 없고, "B" 는 두 곳 이상 묶을 수 없다.
        val roles = storeIds.map { rows("stores")[it]?.s("bundleRole") ?: "A" }
        val b = roles.count { it == "B" }
        if (b > 0 && "C" in roles) throw ApiError(422, "invalid_bundle_composition", mapOf("reason" to "B_WITH_C"))
        if (b >= 2) throw ApiError(422, "invalid_bundle_composition", mapOf("reason" to "MULTIPLE_B"))

        val itemsTotal = lines.sumOf { it.l("lineTotal")!! }
        val taxFree = lines.filter { it.s("taxType") == "tax_free" }.sumOf { it.l("lineTotal")!! }
        val nowI = clock.instant()
        val discount = rows("promotions").values.filter { pr ->
            pr.b("active") != false && itemsTotal >= (pr.l("minItemsTotal") ?: 0L) &&
                (parseInstant(pr.s("startAt"))?.let { it <= nowI } ?: true) && (parseInstant(pr.s("endAt"))?.let { it > nowI } ?: true)
        }.maxOfOrNull { it.l("discountAmount") ?: 0L }?.coerceAtMost(itemsTotal - taxFree) ?: 0L

        var fee = 0L
        var eta: JsonObject? = null
        if (delivery) {
            val d = site(t).o("delivery") ?: throw ApiError(409, "zone_or_policy_not_configured")
            val free = d.l("freeOverAmount")?.let { itemsTotal >= it } ?: false
            fee = if (free) 0L else (d.l("baseFee") ?: 0L) + (d.l("extraStoreFee") ?: 0L) * (storeIds.size - 1)
            val preps = storeIds.map { rows("stores")[it]?.i("prepMinutes") }
            val prepKnown = preps.all { it != null }
            val prep = preps.filterNotNull().maxOrNull() ?: (d.i("defaultPrepMinutes") ?: 20)
            val travel = d.i("travelMinutes") ?: 0
            val total = prep + travel
            eta = obj(
                "prepMinutes" to if (prepKnown) prep else null, "prepKnown" to prepKnown, "travelMinutes" to travel,
                "distanceM" to (d.i("distanceM") ?: 0), "totalMinutes" to total, "fromMinutes" to total,
                "toMinutes" to total + (d.i("etaSpreadMinutes") ?: 10),
            )
        }
        return Priced(lines, storeIds, itemsTotal, taxFree, discount, fee, eta)
    }

    private fun isDelivery(req: JsonObject) = (req.s("orderMethod") ?: "pickup") == "delivery"

    fun validateCart(t: JsonObject, req: JsonObject): JsonObject {
        val pr = price(t, req, isDelivery(req))
        return obj("valid" to true, "itemsTotal" to pr.itemsTotal, "discountAmount" to pr.discount,
            "deliveryFee" to pr.deliveryFee, "totalAmount" to pr.amount)
    }

    /** 배달비 미리보기 — 주문 방식과 관계없이 배달일 때의 요금과 ETA. */
    fun previewDeliveryFee(t: JsonObject, req: JsonObject): JsonObject {
        val pr = price(t, req, delivery = true)
        return obj("deliveryFee" to pr.deliveryFee, "itemsTotal" to pr.itemsTotal, "discountAmount" to pr.discount,
            "totalAmount" to pr.amount, "eta" to pr.eta)
    }

    // ── 결제 준비와 VAN 승인 확인 ───────────────────────────
    private fun newTrid(): String {
        val day = kstNow().format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"))
        return day + "%06d".format(next("trid:$day") % 1_000_000)
    }

    private fun newIntent(t: JsonObject, kind: String, amount: Long, extra: Map<String, Any?> = emptyMap()): JsonObject {
        val trid = newTrid()
        val row = obj("id" to trid, "trid" to trid, "kind" to kind, "tabletId" to t.s("tabletId"), "amount" to amount,
            "status" to "prepared", "createdAt" to nowIso()).with(*extra.toList().toTypedArray())
        put("paymentIntents", row)
        return row
    }

    fun preparePayment(t: JsonObject, req: JsonObject): JsonObject {
        if (req["items"] == null) {
            // 룸서비스 결제 준비: 금액만 온다.
            val amount = req.reqL("amount")
            if (amount <= 0) throw ApiError(422, "invalid_amount")
            if (t.s("roomId") == null) throw ApiError(409, "no_dispatch_target")
            val intent = newIntent(t, "room_service", amount)
            return obj("trid" to intent.s("trid"), "amount" to amount, "serverTime" to nowIso())
        }
        val delivery = isDelivery(req)
        if (delivery && t.s("roomId") == null) throw ApiError(409, "no_dispatch_target")
        val pr = price(t, req, delivery)
        val intent = newIntent(t, "order", pr.amount, mapOf("orderMethod" to req.s("orderMethod"), "taxFreeAmount" to pr.taxFree))
        return obj("trid" to intent.s("trid"), "amount" to pr.amount, "deliveryFee" to pr.deliveryFee,
            "discountAmount" to pr.discount, "eta" to pr.eta, "serverTime" to nowIso())
    }

    /** 승인 전문을 읽어 결제 의도와 대조한다. 금액 대조는 [settle] 에서. */
    private fun approval(t: JsonObject, kind: String, trid: String?, rawReq: String?, rawResp: String?): Pair<JsonObject, Map<String, String>>? {
        if (trid == null) return null
        val intent = rows("paymentIntents")[trid]?.takeIf { it.s("tabletId") == t.s("tabletId") && it.s("kind") == kind }
            ?: throw ApiError(409, "van_intent_not_found")
        if (intent.s("status") != "prepared") throw ApiError(409, "VanIntentAlreadyUsedError")
        val resp = VanTelegram.response(rawResp)
        val req = VanTelegram.request(rawReq)
        if (resp == null || req == null || resp["serialNo"] != trid) throw ApiError(402, "payment_unverified", mapOf("paymentStatus" to "unverified"))
        if (resp["status"] != "O" || resp["responseCode"] != "0000") throw ApiError(402, "payment_declined", mapOf("paymentStatus" to "declined"))
        return intent to (resp + ("paidAmount" to (req["totalAmount"]?.toLongOrNull()?.toString() ?: "")))
    }

    /** 승인 금액 = 결제 의도 금액 = 이번에 계산한 금액이어야 한다. 결제 기록을 만든다. */
    private fun settle(approval: Pair<JsonObject, Map<String, String>>?, amount: Long, taxFree: Long): JsonObject? {
        if (approval == null) {
            if (amount > 0) throw ApiError(402, "payment_required")
            return null
        }
        val (intent, v) = approval
        val paid = v["paidAmount"]?.toLongOrNull()
        if (paid == null || paid != intent.l("amount") || amount != intent.l("amount")) {
            throw ApiError(409, "van_amount_mismatch", mapOf("paymentStatus" to "captured_needs_refund", "expected" to amount, "paid" to paid))
        }
        val taxable = amount - taxFree
        val vat = taxable * 10 / 110
        return obj(
            "trid" to intent.s("trid"), "status" to "captured", "amount" to amount, "approvalNo" to v["approvalNo"],
            "approvalDate" to v["txnDateTime"]?.take(6), "cardCompany" to v["cardName"]?.ifBlank { null },
            "cardNumberMasked" to v["maskedCardNo"]?.ifBlank { null },
            "taxableAmount" to taxable, "vatAmount" to vat, "exemptAmount" to taxFree,
        )
    }

    private fun closeIntent(payment: JsonObject?, orderId: String) {
        val trid = payment?.s("trid") ?: return
        put("paymentIntents", rows("paymentIntents")[trid]!!.with("status" to "captured", "orderId" to orderId))
    }

    // ── 주문 ───────────────────────────────────────────────
    private val domesticPhone = Regex("^(0\\d{1,2}-\\d{3,4}-\\d{4}|050\\d-\\d{3,4}-\\d{4}|1\\d{3}-\\d{4})$")
    private val e164Phone = Regex("^\\+[1-9]\\d{6,14}$")

    fun createOrder(t: JsonObject, req: JsonObject): JsonObject {
        val key = req.reqS("idempotencyKey")
        val method = req.reqS("orderMethod")
        if (rows("orders").values.any { it.s("idempotencyKey") == key }) throw ApiError(409, "duplicate_idempotency_key")
        if (!orderIntakeOpen) throw ApiError(503, "order_intake_paused")
        val approval = approval(t, "order", req.s("vanTrid"), req.s("vanRawRequest"), req.s("vanRawResponse"))
        // 승인된 결제가 있는데 주문을 만들 수 없으면 환불이 필요한 결제로 알린다.
        fun refuse(e: ApiError): Nothing =
            throw if (approval != null) ApiError(e.status, e.code, e.extra + ("paymentStatus" to "captured_needs_refund")) else e
        val delivery = method == "delivery"
        val pr = try {
            if (delivery && t.s("roomId") == null) throw ApiError(409, "no_dispatch_target")
            req.s("guestPhone")?.let { phone ->
                if ((req.s("guestPhoneKind") ?: "personal") == "personal") {
                    if (!domesticPhone.matches(phone.trim()) && !e164Phone.matches(phone.trim())) throw ApiError(422, "invalid_guest_phone")
                    if (req.s("privacyConsentVersion").isNullOrBlank()) throw ApiError(422, "privacy_consent_required")
                }
            }
            price(t, req, delivery)
        } catch (e: ApiError) {
            refuse(e)
        }
        val payment = settle(approval, pr.amount, pr.taxFree)
        val (n, id) = newId("orders", "ord")
        val createdAt = nowIso()
        val prep = pr.eta?.i("prepMinutes") ?: pr.storeIds.mapNotNull { rows("stores")[it]?.i("prepMinutes") }.maxOrNull()
        val order = obj(
            "id" to id, "orderNumber" to "%04d".format(n), "orderMethod" to method, "status" to "received",
            "totalAmount" to pr.amount, "createdAt" to createdAt, "estimatedPrepMinutes" to prep,
            "items" to pr.lines.map { l ->
                val opts = l.a("options").mapNotNull { ko(it.o("nameI18n")) }
                l.with("productNameSnapshot" to (ko(l.o("nameI18n")) ?: l.s("productId")) + opts.joinToString("") { " · $it" })
            },
            "idempotencyKey" to key,
            "storeStates" to pr.storeIds.map { sid -> obj("storeId" to sid, "storeName" to ko(rows("stores")[sid]?.o("nameI18n")), "status" to "received") },
            "tabletId" to t.s("tabletId"), "siteId" to t.s("siteId"), "roomId" to t.s("roomId"),
            "guestPhone" to req.s("guestPhone"), "guestPhoneKind" to req.s("guestPhoneKind"),
            "privacyConsentVersion" to req.s("privacyConsentVersion"), "cutleryRequested" to req.b("cutleryRequested"),
            "itemsTotal" to pr.itemsTotal, "deliveryFee" to pr.deliveryFee, "discountAmount" to pr.discount, "payment" to payment,
        )
        put("orders", order)
        closeIntent(payment, id)
        adjustStock(pr.lines, -1)
        return obj("id" to id, "orderNumber" to order.s("orderNumber"), "status" to "received", "totalAmount" to pr.amount,
            "createdAt" to createdAt, "estimatedPrepMinutes" to prep, "paymentSummary" to payment?.let { summary(it) })
    }

    private fun summary(p: JsonObject) = obj(
        "totalAmount" to p.l("amount"), "cardCompany" to p.s("cardCompany"), "cardNumberMasked" to p.s("cardNumberMasked"),
        "approvalNo" to p.s("approvalNo"), "taxableAmount" to p.l("taxableAmount"), "vatAmount" to p.l("vatAmount"),
        "exemptAmount" to p.l("exemptAmount"),
    )

    private fun adjustStock(lines: List<JsonObject>, sign: Int) {
        for ((pid, ls) in lines.groupBy { it.s("productId")!! }) {
            val p = rows("products")[pid] ?: continue
            val stock = stockOf(p) ?: continue
            put("products", p.with("stock" to stock + sign * ls.sumOf { it.l("quantity")!! }))
        }
    }

    fun orders(t: JsonObject, limit: Int): JsonObject {
        val mine = rows("orders").values.filter { it.s("tabletId") == t.s("tabletId") }.sortedByDescending { it.s("createdAt") }
        return obj(
            "items" to mine.take(limit.coerceIn(1, 100)).map { o ->
                obj(
                    "id" to o.s("id"), "orderNumber" to o.s("orderNumber"), "orderMethod" to o.s("orderMethod"), "status" to o.s("status"),
                    "totalAmount" to o.l("totalAmount"), "createdAt" to o.s("createdAt"), "estimatedPrepMinutes" to o.i("estimatedPrepMinutes"),
                    "items" to o.a("items").map { obj("productNameSnapshot" to it.s("productNameSnapshot"), "quantity" to it.l("quantity")) },
                    "idempotencyKey" to o.s("idempotencyKey"), "storeStates" to o["storeStates"],
                )
            },
            "total" to mine.size,
        )
    }

    private fun ownOrder(t: JsonObject, orderId: String) =
        rows("orders")[orderId]?.takeIf { it.s("tabletId") == t.s("tabletId") } ?: throw ApiError(404, "order_not_found")

    fun prepareCancel(t: JsonObject, body: JsonObject): JsonObject {
        val o = ownOrder(t, body.reqS("orderId"))
        if (o.s("status") == "cancelled") throw ApiError(409, "already_cancelled")
        val p = o.o("payment") ?: throw ApiError(409, "no_payment")
        return obj("trid" to p.s("trid"), "amount" to p.l("amount"), "orgApprovalNo" to p.s("approvalNo"),
            "orgApprovalDate" to p.s("approvalDate"), "cancelPassword" to "")
    }

    fun completeCancel(t: JsonObject, body: JsonObject): JsonObject {
        val o = ownOrder(t, body.reqS("orderId"))
        val trid = body.reqS("trid")
        val p = o.o("payment") ?: throw ApiError(409, "no_payment")
        if (p.s("trid") != trid) throw ApiError(409, "trid_mismatch")
        if (o.s("status") == "cancelled") throw ApiError(409, "VanIntentAlreadyUsedError")
        val resp = VanTelegram.response(body.reqS("rawResponse")) ?: throw ApiError(422, "invalid_telegram")
        val at = nowIso()
        if (resp["status"] != "O" || resp["responseCode"] != "0000") {
            put("orders", o.with("cancelAttempts" to o.a("cancelAttempts") + obj("at" to at, "result" to "declined", "reason" to body.s("reason"))))
            return obj("orderId" to o.s("id"), "status" to o.s("status"), "cancelResult" to "declined")
        }
        put("orders", o.with(
            "status" to "cancelled", "cancelledAt" to at, "cancelReason" to body.s("reason"),
            "storeStates" to o.a("storeStates").map { it.with("status" to "cancelled") },
            "payment" to p.with("status" to "cancelled", "cancelApprovalNo" to resp["approvalNo"], "cancelledAt" to at),
        ))
        adjustStock(o.a("items"), +1)
        return obj("orderId" to o.s("id"), "status" to "cancelled", "cancelResult" to "approved")
    }

    fun setOrderStatus(ref: String, status: String, storeId: String?) {
        val o = rows("orders")[ref] ?: rows("orders").values.firstOrNull { it.s("orderNumber") == ref }
            ?: throw IllegalArgumentException("모르는 주문: $ref")
        val states = o.a("storeStates").map { if (storeId == null || it.s("storeId") == storeId) it.with("status" to status) else it }
        val overall = if (storeId == null || states.all { it.s("status") == status }) status else o.s("status")
        put("orders", o.with("status" to overall, "storeStates" to states))
    }

    // ── 룸서비스 ───────────────────────────────────────────
    fun roomServiceItems(): JsonArray = JsonArray(
        rows("roomServiceItems").values.filter { it.b("active") != false }.sortedBy { it.i("sortOrder") ?: 0 }.map {
            obj("id" to it.s("id"), "nameI18n" to it.o("nameI18n"), "descriptionI18n" to it.o("descriptionI18n"),
                "iconUrl" to media(it.s("iconUrl")), "price" to (it.l("price") ?: 0L))
        },
    )

    fun createRoomServiceOrder(t: JsonObject, req: JsonObject): JsonObject {
        val items = req.a("items")
        if (items.isEmpty()) throw ApiError(422, "empty_request")
        if (t.s("roomId") == null) throw ApiError(409, "no_dispatch_target")
        val note = req.s("customerRequest")
        if (note != null && note.length > 200) throw ApiError(422, "request_too_long")
        val approval = approval(t, "room_service", req.s("vanTrid"), req.s("vanRawRequest"), req.s("vanRawResponse"))
        val lines = items.map { i ->
            val itemId = i.reqS("itemId")
            val qty = i.reqL("quantity")
            val item = rows("roomServiceItems")[itemId]?.takeIf { it.b("active") != false }
                ?: throw ApiError(422, "item_not_found", mapOf("itemId" to itemId))
            if (qty !in 1..99) throw ApiError(422, "invalid_quantity", mapOf("itemId" to itemId))
            obj("itemId" to itemId, "nameSnapshot" to ko(item.o("nameI18n")), "quantity" to qty, "price" to (item.l("price") ?: 0L))
        }
        val total = lines.sumOf { it.l("price")!! * it.l("quantity")!! }
        val payment = settle(approval, total, 0L)
        val id = newId("roomServiceOrders", "rs").second
        val createdAt = nowIso()
        put("roomServiceOrders", obj("id" to id, "tabletId" to t.s("tabletId"), "roomId" to t.s("roomId"), "items" to lines,
            "customerRequest" to note, "totalAmount" to total, "status" to "received", "createdAt" to createdAt, "payment" to payment))
        closeIntent(payment, id)
        return obj("id" to id, "status" to "received", "totalAmount" to total, "createdAt" to createdAt)
    }

    // ── 문의 ───────────────────────────────────────────────
    fun submitInquiry(t: JsonObject, req: JsonObject): JsonObject {
        val topic = req.reqS("topic").trim()
        val body = req.reqS("body").trim()
        if (topic.isEmpty() || body.isEmpty()) throw ApiError(422, "invalid_inquiry")
        if (body.length > 1000) throw ApiError(422, "inquiry_too_long")
        val id = newId("inquiries", "inq").second
        val createdAt = nowIso()
        put("inquiries", obj("id" to id, "tabletId" to t.s("tabletId"), "roomId" to t.s("roomId"), "topic" to topic, "body" to body,
            "lang" to req.s("lang"), "status" to "open", "createdAt" to createdAt))
        return obj("id" to id, "status" to "open", "createdAt" to createdAt)
    }

    fun inquiries(t: JsonObject): JsonArray = JsonArray(
        rows("inquiries").values.filter { it.s("tabletId") == t.s("tabletId") }.sortedByDescending { it.s("createdAt") }.map {
            obj("id" to it.s("id"), "topic" to it.s("topic"), "body" to it.s("body"), "status" to it.s("status"),
                "answerBody" to it.s("answerBody"), "answeredAt" to it.s("answeredAt"), "answerRead" to (it.b("answerRead") ?: false),
                "createdAt" to it.s("createdAt"))
        },
    )

    fun markInquiriesRead(t: JsonObject, req: JsonObject): Int {
        val ids = (req[READ_IDS_FIELD] as? JsonArray ?: throw ApiError(400, "invalid_request", mapOf("field" to READ_IDS_FIELD)))
            .mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
        val at = nowIso()
        val hits = rows("inquiries").values.filter { it.s("id") in ids && it.s("tabletId") == t.s("tabletId") && it.s("status") == "answered" }
        hits.forEach { put("inquiries", it.with("answerRead" to true, "answerReadAt" to (it.s("answerReadAt") ?: at))) }
        return hits.size
    }

    fun answerInquiry(id: String, answer: String) {
        val q = rows("inquiries")[id] ?: throw IllegalArgumentException("모르는 문의: $id")
        put("inquiries", q.with("status" to "answered", "answerBody" to answer, "answeredAt" to nowIso(), "answerRead" to false, "answerReadAt" to null))
    }

    // ── 관리자 PIN ─────────────────────────────────────────
    fun verifyPin(t: JsonObject, req: JsonObject): JsonObject {
        val pin = req.reqS("pin")
        val expected = site(t).s("adminPin") ?: throw ApiError(404, "site_pin_not_configured")
        val now = clock.instant()
        val lockedUntil = parseInstant(fresh(t).s("pinLockedUntil"))
        if (lockedUntil != null && now < lockedUntil) return obj("success" to false, "remainingAttempts" to 0, "lockedUntil" to iso(lockedUntil))
        if (pin == expected) {
            updateTablet(t, "pinFailures" to 0, "pinLockedUntil" to null)
            return obj("success" to true, "remainingAttempts" to PIN_MAX_FAILURES)
        }
        val failures = (fresh(t).i("pinFailures") ?: 0) + 1
        if (failures >= PIN_MAX_FAILURES) {
            val until = now.plus(PIN_LOCK)
            updateTablet(t, "pinFailures" to 0, "pinLockedUntil" to iso(until))
            return obj("success" to false, "remainingAttempts" to 0, "lockedUntil" to iso(until))
        }
        updateTablet(t, "pinFailures" to failures)
        return obj("success" to false, "remainingAttempts" to PIN_MAX_FAILURES - failures)
    }

    // ── 원격 명령, 하트비트 ─────────────────────────────────
    private fun openCommands(t: JsonObject) =
        rows("commands").values.filter { it.s("tabletId") == t.s("tabletId") && it.s("status") in setOf("pending", "delivered") }

    fun heartbeat(t: JsonObject, body: JsonObject): JsonObject {
        val at = nowIso()
        log("heartbeats", body.with("tabletId" to t.s("tabletId"), "receivedAt" to at))
        updateTablet(t, "lastHeartbeatAt" to at, "lastHealth" to body)
        return obj("ok" to true, "serverTime" to at, "pendingCommands" to openCommands(t).size)
    }

    fun queueCommand(androidId: String, type: String, params: Map<String, String>): String {
        val t = rows("tablets")[androidId] ?: throw IllegalArgumentException("모르는 단말: $androidId")
        val id = newId("commands", "cmd").second
        put("commands", obj("id" to id, "tabletId" to t.s("tabletId"), "commandType" to type, "commandParams" to params,
            "status" to "pending", "createdAt" to nowIso()))
        return id
    }

    /** 대기 명령을 내주고 "delivered" 로 표시한다. ack 가 올 때까지는 다시 내준다. */
    fun pendingCommands(t: JsonObject): JsonArray {
        val at = nowIso()
        return JsonArray(openCommands(t).sortedBy { it.s("createdAt") }.map { c ->
            val d = c.with("status" to "delivered", "deliveredAt" to (c.s("deliveredAt") ?: at))
            put("commands", d)
            obj("id" to d.s("id"), "commandType" to d.s("commandType"), "status" to d.s("status"), "commandParams" to d.o("commandParams"))
        })
    }

    fun ackCommand(t: JsonObject, commandId: String, body: JsonObject): JsonObject {
        val c = rows("commands")[commandId]?.takeIf { it.s("tabletId") == t.s("tabletId") } ?: throw ApiError(404, "command_not_found")
        val status = body.reqS("status")
        if (c.s("status") in setOf("pending", "delivered")) {
            put("commands", c.with("status" to status, "resultMessage" to body.s("resultMessage"), "ackedAt" to nowIso()))
        }
        return obj("id" to commandId, "status" to rows("commands")[commandId]!!.s("status"))
    }

    // ── 행동 이벤트, 광고 노출, 진단 ───────────────────────
    fun activityEvents(t: JsonObject, body: JsonObject): JsonObject {
        val events = body["events"] as? JsonArray ?: throw ApiError(400, "invalid_request", mapOf("field" to "events"))
        val at = nowIso()
        var stored = 0
        for (e in events.filterIsInstance<JsonObject>()) {
            val id = e.s("id") ?: continue
            if (e.s("eventType") == null || e.s("sessionId") == null || e.s("occurredAt") == null) continue
            if (id in rows("activityEvents")) continue
            put("activityEvents", e.with("tabletId" to t.s("tabletId"), "receivedAt" to at))
            stored++
        }
        return obj("received" to events.size, "stored" to stored)
    }

    private fun impression(t: JsonObject, adId: String, count: Long, start: String?, end: String?): String {
        val ad = rows("ads")[adId]
        val status = when {
            ad == null || count < 1 -> "invalid"
            ad.b("active") == false -> "inactive"
            else -> "ok"
        }
        if (status == "ok") log("adImpressions", obj("adId" to adId, "count" to count, "periodStart" to start, "periodEnd" to end,
            "tabletId" to t.s("tabletId"), "receivedAt" to nowIso()))
        return status
    }

    fun impressionsMulti(t: JsonObject, body: JsonObject): JsonObject {
        val items = body["items"] as? JsonArray ?: throw ApiError(400, "invalid_request", mapOf("field" to "items"))
        return obj("results" to items.map { el ->
            val it = el as? JsonObject
            val adId = it?.s("adId")
            obj("adId" to adId, "status" to if (it == null || adId == null) "invalid" else
                impression(t, adId, it.l("count") ?: 0L, it.s("periodStart"), it.s("periodEnd")))
        })
    }

    /** 한 광고의 노출 — 본문이 없으면 지금 1회. */
    fun impressionOne(t: JsonObject, adId: String, body: JsonObject?): JsonObject {
        val now = nowIso()
        val status = impression(t, adId, body?.l("count") ?: 1L, body?.s("periodStart") ?: now, body?.s("periodEnd") ?: now)
        return obj("adId" to adId, "status" to status)
    }

    fun diagnostics(t: JsonObject, body: JsonObject): JsonObject {
        val events = body["events"] as? JsonArray ?: throw ApiError(400, "invalid_request", mapOf("field" to "events"))
        val at = nowIso()
        var accepted = 0
        for (e in events.filterIsInstance<JsonObject>()) {
            val id = e.s("id") ?: continue
            if (e.s("occurredAt") == null || e.s("kind") == null || id in rows("diagnostics")) continue
            put("diagnostics", e.with("tabletId" to t.s("tabletId"), "receivedAt" to at))
            accepted++
        }
        return obj("accepted" to accepted, "dropped" to events.size - accepted)
    }

    // ── 앱 릴리스 ──────────────────────────────────────────
    fun minSupportedVersionCode(): Int? = release.i("minSupportedVersionCode")

    fun latestRelease(): JsonObject {
        if (release.s("versionName") == null && release.i("versionCode") == null) throw ApiError(404, "no_release")
        return obj("versionName" to release.s("versionName"), "versionCode" to release.i("versionCode"),
            "minSupportedVersionCode" to release.i("minSupportedVersionCode"), "isForced" to (release.b("isForced") ?: false),
            "apkUrl" to media(release.s("apk")), "releaseNotesI18n" to release.o("releaseNotesI18n"))
    }

    // ── 운영자(테스트·드라이버) 쪽 변경 ─────────────────────
    fun upsert(name: String, row: JsonObject) {
        if (name == "appRelease") {
            release = release.with(*row.entries.map { it.key to it.value }.toTypedArray())
            return
        }
        val c = coll(name)
        val id = idOf(c, row)
        var merged = (c.rows[id] ?: JsonObject(emptyMap())).with(*row.entries.map { (k, v) -> k to (if (v is kotlinx.serialization.json.JsonNull) null else v) }.toTypedArray())
        if (name == "notices") merged = merged.with("updatedAt" to nowIso())
        put(name, merged)
    }

    fun remove(name: String, id: String) {
        val c = coll(name)
        c.rows.remove(id) ?: throw IllegalArgumentException("$name 에 $id 가 없다")
        c.stamps.remove(id)
        c.removed[id] = stamp()
        versions[name]?.let { versions[name] = it + 1 }
    }

    fun dump(name: String): JsonArray = JsonArray(colls[name]?.rows?.values?.toList() ?: logs[name].orEmpty().toList())

    fun record(name: String, row: JsonObject) = log(name, row)

    companion object {
        val SYNC_ENTITIES = listOf("products", "ads", "promotions", "i18n", "categories", "stores")
        private val ID_KEYS = mapOf("i18n" to "translationKey", "languages" to "code", "tablets" to "androidId")
        private val KST: ZoneId = ZoneId.of("Asia/Seoul")
        private const val LOG_LIMIT = 1000
        private const val PIN_MAX_FAILURES = 5
        private val PIN_LOCK: Duration = Duration.ofMinutes(5)
        /** 문의 읽음 요청 본문의 id 목록 필드(MarkReadRequest). */
        const val READ_IDS_FIELD = "ids"
    }
}
