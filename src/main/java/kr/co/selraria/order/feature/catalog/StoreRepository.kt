/*
 * Builds the sorted brand list from the cached "stores" JSON entries, parsing each one
 * independently so that a bad entry is dropped instead of failing the whole list. Weekly hours are
 * parsed into rows and passed, with one shared instant, to StoreHours.stateAt. Its result can turn
 * acceptingOrders false and supplies opensAt and closingSoonAt. The list is ordered by
 * displayOrder, then by the value of name("ko"). bundleRoles and brand each re-read the same
 * cache.
 */
package kr.co.selraria.order.feature.catalog

import java.time.ZonedDateTime
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.core.cache.CacheDao

/**
 * 매장(brand) 목록 — 서버가 주는 영업시간으로 즉시 판정.
 *
 * stores 캐시(cacheKey "stores")에서 읽는다.
 * 각 엔트리 decode를 try/catch로 감싸 한 건의 파손이 전체 목록을 죽이지 않게 한다.
 */
class StoreRepository @Inject constructor(private val dao: CacheDao) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * now defaults to the current Seoul time; passing a fixed instant evaluates every store at
     * that same moment.
     */
    suspend fun brands(now: ZonedDateTime = StoreHours.nowKst()): List<Brand> =
        dao.findAll("stores").mapNotNull { entry ->
            runCatching {
                val obj = json.parseToJsonElement(entry.json).jsonObject
                // Non-object elements and rows lacking any of the three fields are skipped; a
                // missing array yields an empty list, so stateAt returns null.
                val hours = (obj["weeklyHours"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?.mapNotNull { h ->
                        val dow = h["dayOfWeek"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                        val open = h["openTime"]?.jsonPrimitive?.content ?: return@mapNotNull null
                        val close = h["closeTime"]?.jsonPrimitive?.content ?: return@mapNotNull null
                        WeeklyHour(dow, open, close)
                    } ?: emptyList()
                val state = StoreHours.stateAt(hours, now)
                // A missing id throws at !!, and runCatching turns that into a dropped entry; a
                // missing displayOrder becomes 999, so the brand sorts after those with a set
                // value.
                Brand(
                    id = obj["id"]!!.jsonPrimitive.content,
                    nameI18n = (obj["nameI18n"] as? JsonObject)
                        ?.mapValues { it.value.jsonPrimitive.content }
                        ?: mapOf("ko" to (obj["name"]?.jsonPrimitive?.content ?: "")),
                    prepMinutes = obj["prepMinutes"]?.jsonPrimitive?.intOrNull,
                    // 기본 true(주문 가능): 영업시간 정보가 없으면 열린 것으로 본다.
                    acceptingOrders = (obj["acceptingOrders"]?.jsonPrimitive?.booleanOrNull ?: true) &&
                        (state?.open ?: true),
                    managesStock = obj["managesStock"]?.jsonPrimitive?.booleanOrNull ?: false,
                    displayOrder = obj["displayOrder"]?.jsonPrimitive?.intOrNull ?: 999,
                    originNoticeI18n = (obj["originNoticeI18n"] as? JsonObject)
                        ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
                    opensAt = state?.opensAt,
                    closingSoonAt = state?.closingSoonAt,
                )
            }.getOrNull()
        }
            .sortedWith(compareBy({ it.displayOrder }, { it.name("ko") }))

    /**
     * Re-reads and re-parses every cached entry at the current time to find one id; returns null
     * when none matches.
     */
    suspend fun brand(id: String): Brand? = brands().firstOrNull { it.id == id }

    /** brandId → bundleRole. bundleRole이 없는 매장은 빠진다. */
    suspend fun bundleRoles(): Map<String, String> =
        dao.findAll("stores").mapNotNull { entry ->
            runCatching {
                val obj = json.parseToJsonElement(entry.json).jsonObject
                // Entries without bundleRole return null here and are removed by mapNotNull; if
                // two entries share an id, toMap keeps the later one.
                val role = obj["bundleRole"]?.jsonPrimitive?.content ?: return@runCatching null
                obj["id"]!!.jsonPrimitive.content to role
            }.getOrNull()
        }.toMap()
}

/** 주문을 받지 않는 매장 id. */
fun closedStoreIds(brands: List<Brand>): Set<String> =
    brands.filter { !it.acceptingOrders }.mapTo(mutableSetOf()) { it.id }
