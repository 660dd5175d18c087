package kr.co.selraria.order.core.i18n

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import kr.co.selraria.order.core.cache.CacheDao

/**
 * 캐시된 i18n 번들 기반 번역 — cache(kind="i18n") → 여기서 조회.
 * `ko` 값이 없으면 키 자체로 폴백한다.
 */
class Strings(private val dao: CacheDao) {
    /**
     * Maps translationKey to (language → text). It stays empty until reload runs, so t then
     * returns only bundle text or the key.
     */
    private var dict: Map<String, Map<String, String>> = emptyMap()

    suspend fun reload() {
        val rows = dao.findAll("i18n")
        val json = Json { ignoreUnknownKeys = true }
        // A row that fails to parse, lacks translationKey or translations, or has a non-primitive
        // translation is dropped whole. When translationKey is duplicated, the later row wins.
        dict = rows.mapNotNull { row ->
            runCatching {
                val o = json.parseToJsonElement(row.json).jsonObject
                val key = o["translationKey"]!!.jsonPrimitive.content
                val tr = o["translations"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
                key to tr
            }.getOrNull()
        }.toMap()
    }

    /**
     * 우선순위: 캐시 DB 번역 → [BuiltinStrings] 번들 → ko 캐시 → 키 폴백.
     * 캐시가 먼저라 캐시 값이 언제나 우선하고, 번들은 캐시 값이 없는 키에만 쓰인다.
     */
    fun t(key: String, lang: String): String =
        dict[key]?.get(lang)?.takeIf { it.isNotBlank() }
            ?: BuiltinStrings.get(key, lang)
            ?: dict[key]?.get("ko")
            ?: key
}
