/*
 * Reads every cached "categories" entry, parses each JSON string into a Category and returns them
 * sorted by displayOrder. topLevel and childrenOf only filter that full list by level, so each
 * call re-reads and re-parses the whole cache.
 */
package kr.co.selraria.order.feature.catalog

import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.core.cache.CacheDao

/**
 * 카테고리 캐시 → typed 리스트.
 *
 * 캐시는 stringJSON 형태로 저장되어 있어 간단 매퍼 사용.
 */
class CategoryRepository @Inject constructor(private val dao: CacheDao) {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun topLevel(): List<Category> = all().filter { it.level == 1 }

    suspend fun childrenOf(parentId: String): List<Category> =
        all().filter { it.level == 2 && it.parentId == parentId }

    suspend fun all(): List<Category> =
        dao.findAll("categories")
            .mapNotNull { entity ->
                runCatching {
                    // An entry with malformed JSON or no id throws inside runCatching and is
                    // dropped by getOrNull, so one bad row does not fail the list.
                    val obj = json.parseToJsonElement(entity.json).jsonObject
                    // A missing or non-integer level becomes 1 (top level) and displayOrder
                    // becomes 0; parentId and iconUrl are kept only when they are JSON strings.
                    Category(
                        id = obj["id"]!!.jsonPrimitive.content,
                        parentId = obj["parentId"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                        level = obj["level"]?.jsonPrimitive?.intOrNull ?: 1,
                        nameI18n = (obj["nameI18n"] as? JsonObject)
                            ?.mapValues { (_, v) -> v.jsonPrimitive.content }
                            ?: emptyMap(),
                        iconUrl = obj["iconUrl"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                        displayOrder = obj["displayOrder"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }.getOrNull()
            }.sortedBy { it.displayOrder }
}
