package kr.co.selraria.order.feature.catalog

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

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
private fun JsonObject.int_(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key ->
        this[key]?.jsonPrimitive?.content?.toIntOrNull()
    }

/** Lenient Long from any of the given keys. */
private fun JsonObject.long_(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { key ->
        this[key]?.jsonPrimitive?.content?.toLongOrNull()
    }

/**
 * Returns a [Map<String, String>] built from the first of the given keys
 * that holds a JSON object, or an empty map when none does.
 */
private fun JsonObject.i18n(vararg keys: String): Map<String, String> {
    // The first key holding a JSON object wins. A key present with a string or number is skipped,
    // and the next key is tried.
    val obj = keys.firstNotNullOfOrNull { key -> this[key] as? JsonObject }
    // Values must be primitives: a nested object or array makes jsonPrimitive throw, whereas
    // i18nOrEmpty filters those out first.
    return obj?.mapValues { (_, value) -> value.jsonPrimitive.content } ?: emptyMap()
}
