/*
 * Turns each cached "products" entry from the CacheDao into a CatalogProduct by reading its JSON
 * by hand, then optionally filters by first-level category and sorts by displayOrder. Missing
 * fields fall back to defaults, and option data accepts both camelCase and snake_case keys. Any
 * entry, group or option that throws while being read is dropped rather than failing the list. The
 * JsonObject extensions at the end do that key-fallback reading.
 */
package kr.co.selraria.order.feature.catalog

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kr.co.selraria.order.core.cache.CacheDao

/** cache(products) 를 읽어 도메인 모델로. */
@Singleton
class CatalogRepository @Inject constructor(private val dao: CacheDao) {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * An entry lacking id or storeId, or holding a non-primitive where one is read, throws inside
     * runCatching and is left out; a null categoryL1Id keeps every product.
     */
    suspend fun products(categoryL1Id: String? = null): List<CatalogProduct> {
        val result = dao.findAll("products").mapNotNull { entity ->
            runCatching {
                val o = json.parseToJsonElement(entity.json).jsonObject
                // Prices and displayOrder default to 0 and taxType to taxable when absent or
                // unparsable; adultOnly wins over adult_only when present, and only the text true
                // gives true.
                CatalogProduct(
                    id = o["id"]!!.jsonPrimitive.content,
                    storeId = o["storeId"]!!.jsonPrimitive.content,
                    nameI18n = o.i18nOrEmpty("nameI18n"),
                    sellPrice = o["sellPrice"]?.jsonPrimitive?.longOrNull ?: 0L,
                    originalPrice = o["originalPrice"]?.jsonPrimitive?.longOrNull,
                    imageUrl = o["imageUrl"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                    categoryL1Id = o["categoryL1Id"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                    categoryL2Id = o["categoryL2Id"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                    shortDescriptionI18n = o.i18nOrEmpty("shortDescriptionI18n"),
                    descriptionI18n = o.i18nOrEmpty("descriptionI18n"),
                    salesType = run {
                        // A missing key gives an empty list; an array such as ["a", "b"] is split
                        // from its text into [a, b], and a bare string "a" gives [a].
                        val st = o["salesType"] ?: return@run emptyList<String>()
                        // 객체 형태면 빈 목록, 그 외에는 배열 문자열을 나눠 문자열 목록으로 읽는다.
                        if (runCatching { st.jsonObject }.getOrNull() != null) return@run emptyList<String>()
                        st.toString().removeSurrounding("[", "]").split(",")
                            .map { it.trim().removeSurrounding("\"") }.filter { it.isNotEmpty() }
                    },
                    optionGroups = parseOptionGroups(o),
                    taxType = o["taxType"]?.jsonPrimitive?.takeIf { it.isString }?.content ?: "taxable",
                    displayOrder = o["displayOrder"]?.jsonPrimitive?.intOrNull ?: 0,
                    status = o["status"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                    currentStock = o["currentStock"]?.jsonPrimitive?.intOrNull,
                    adultOnly = (o["adultOnly"] ?: o["adult_only"])?.jsonPrimitive?.content == "true",
                )
            }.getOrNull()
        }
        // sortedBy is stable, so products sharing a displayOrder keep the DAO's order.
        return result
            .filter { categoryL1Id == null || it.categoryL1Id == categoryL1Id }
            .sortedBy { it.displayOrder }
    }

    /**
     * Reparses the whole cache on each call; null when no entry with that id parsed.
     */
    suspend fun product(id: String): CatalogProduct? = products().firstOrNull { it.id == id }

    private fun parseOptionGroups(o: JsonObject): List<ProductOptionGroup> {
        // A group is dropped when marked inactive, lacking an items array or id, or left with no
        // active options.
        val links = o["optionLinks"] as? JsonArray ?: return emptyList()
        return links.mapNotNull { link ->
            runCatching {
                val l = link.jsonObject
                val g = l["group"]!!.jsonObject
                // The camelCase key is tried before the snake_case one, and only exact true or
                // false text counts, so an absent flag means active.
                if (g.bool("isActive", "is_active") == false) return@runCatching null
                val items = g["items"] as? JsonArray ?: return@runCatching null
                val options = items.mapNotNull { item ->
                    runCatching {
                        val it = item.jsonObject
                        val opt = it["option"]!!.jsonObject
                        // A bad or inactive option is skipped without affecting its siblings.
                        if (opt.bool("isActive", "is_active") == false) return@runCatching null
                        ProductOption(
                            optionId = opt["id"]!!.jsonPrimitive.content,
                            nameI18n = opt.i18n("nameI18n", "name_i18n"),
                            price = opt.long("price") ?: 0L,
                        )
                    }.getOrNull()
                }
                if (options.isEmpty()) return@runCatching null
                // The link's override beats the group's isRequired; e.g. override false with group
                // true gives a non-required group.
                ProductOptionGroup(
                    groupId = g["id"]!!.jsonPrimitive.content,
                    nameI18n = g.i18n("nameI18n", "name_i18n"),
                    isRequired = l.bool("isRequiredOverride", "is_required_override")
                        ?: (g.bool("isRequired", "is_required") ?: false),
                    minSelect = g.int("minSelect", "min_select") ?: 0,
                    maxSelect = g.int("maxSelect", "max_select") ?: 1,
                    options = options,
                )
            }.getOrNull()
        }
    }
}

// JSON helper utilities for lenient parsing of category JSON payloads.

/** Returns the primitive string values of the object under [key], skipping nulls; empty when absent. */
private fun JsonObject.i18nOrEmpty(key: String): Map<String, String> =
    (this[key] as? JsonObject)
        ?.filterValues { v -> v !is JsonNull && v is JsonPrimitive }
        ?.mapValues { (_, v) -> v.jsonPrimitive.content }
        ?: emptyMap()

/** Lenient Boolean from any of the given keys, defaults to null when absent. */
private fun JsonObject.bool(vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { key ->
        this[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
    }

/** Lenient Int from any of the given keys. */
private fun JsonObject.int(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key ->
        this[key]?.jsonPrimitive?.content?.toIntOrNull()
    }

/** Lenient Long from any of the given keys. */
private fun JsonObject.long(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { key ->
        this[key]?.jsonPrimitive?.content?.toLongOrNull()
    }

/**
 * Returns a [Map<String, String>] built from the first of the given keys
 * that holds a JSON object, or an empty map when none does.
 */
private fun JsonObject.i18n(vararg keys: String): Map<String, String> {
    val obj = keys.firstNotNullOfOrNull { key -> this[key] as? JsonObject }
    // Values are not filtered here, so a nested object or array throws and drops the enclosing
    // option or group.
    return obj?.mapValues { (_, value) -> value.jsonPrimitive.content } ?: emptyMap()
}
