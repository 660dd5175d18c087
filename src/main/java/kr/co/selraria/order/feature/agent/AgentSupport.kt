package kr.co.selraria.order.feature.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/** ack 전송 예외에서 HTTP 상태 코드를 꺼낸다. HTTP 응답이 아니면 null. */
fun defaultAckFailureStatus(error: Throwable): Int? = (error as? HttpException)?.code()

/**
 * 명령 파라미터(JSON 객체)를 문자열 맵으로 바꾼다. 문자열 값은 따옴표 없이, 그 밖의 값은 JSON 텍스트로
 * 담고 null 값은 뺀다. 객체를 담은 JSON 문자열도 풀어서 읽는다. 객체가 아니면 빈 맵.
 */
fun commandParamsOf(params: JsonElement?): Map<String, String> {
    // Only a JSON object, or a JSON string that itself parses to an object, yields entries.
    // Numbers, booleans, arrays and null give an empty map.
    val obj = when (params) {
        is JsonObject -> params
        is JsonPrimitive -> if (params.isString) {
            // Unparseable text is treated like a non-object and gives an empty map, not an error.
            runCatching { Json.parseToJsonElement(params.content) }.getOrNull() as? JsonObject
        } else null
        else -> null
    } ?: return emptyMap()
    // Example: {"a":"x","b":1,"c":null,"d":{"e":2}} becomes a=x, b=1, d={"e":2}.
    return obj.entries.mapNotNull { (key, value) ->
        when (value) {
            is JsonNull -> null
            is JsonPrimitive -> key to value.content
            else -> key to value.toString()
        }
    }.toMap()
}

/** BatteryManager 용량 값을 0~100 잔량으로. 지원하지 않음(Int.MIN_VALUE 등)·범위 밖이면 null. */
fun batteryPercentOrNull(capacity: Int?): Int? = capacity?.takeIf { it in 0..100 }
