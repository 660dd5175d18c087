// 키오스크 서버 대역(stand-in)의 JSON·오류·이미지 도우미. 로컬 실행과 테스트용이며 앱 코드에 의존하지 않는다.
package kr.co.selraria.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** 서버가 거절할 때 던진다: HTTP 상태와 본문 `{"error": code, ...extra}`. */
internal class ApiError(val status: Int, val code: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(code)

internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.l(k: String): Long? = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
internal fun JsonObject.i(k: String): Int? = l(k)?.toInt()
internal fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
internal fun JsonObject.a(k: String): List<JsonObject> = (this[k] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

/** 요청 본문의 필수 필드 — 없거나 형식이 다르면 400, 서버의 역직렬화 실패와 같다. */
internal fun JsonObject.reqS(k: String): String = s(k) ?: throw ApiError(400, "invalid_request", mapOf("field" to k))
internal fun JsonObject.reqL(k: String): Long = l(k) ?: throw ApiError(400, "invalid_request", mapOf("field" to k))

/** Kotlin 값 → JSON. null 항목은 객체에서 뺀다(앱의 Json 은 없는 필드를 기본값으로 읽는다). */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> error("JSON 으로 바꿀 수 없는 값: ${v::class}")
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(linkedMapOf(*pairs)) as JsonObject

/** 몇 필드를 바꾼 사본. 값이 null 이면 그 필드를 지운다. */
internal fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject {
    val m = LinkedHashMap<String, JsonElement>(this)
    for ((k, v) in pairs) if (v == null) m.remove(k) else m[k] = json(v)
    return JsonObject(m)
}

/** 고정 폭 ISO-8601(UTC, 밀리초) — 문자열 비교가 시각 순서와 같다. */
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun iso(t: Instant): String = ISO.format(t)
internal fun parseInstant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** 광고·타일 이미지 자리에 내주는 단색 PNG. 색은 경로에서 정한다. */
internal fun placeholderPng(seed: String, size: Int = 96): ByteArray {
    val h = seed.hashCode()
    val rgb = byteArrayOf((0x40 + (h and 0x7f)).toByte(), (0x40 + ((h shr 8) and 0x7f)).toByte(), (0x40 + ((h shr 16) and 0x7f)).toByte())
    val raw = ByteArrayOutputStream()
    repeat(size) {
        raw.write(0) // 필터 없음
        repeat(size) { raw.write(rgb) }
    }
    val idat = ByteArrayOutputStream().also { out ->
        DeflaterOutputStream(out, Deflater(9)).use { it.write(raw.toByteArray()) }
    }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size)
        val tb = type.toByteArray(Charsets.US_ASCII)
        data.write(tb)
        data.write(body)
        data.writeInt(CRC32().apply { update(tb); update(body) }.value.toInt())
    }
    val ihdr = ByteArrayOutputStream().also { b ->
        DataOutputStream(b).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
    }.toByteArray()
    chunk("IHDR", ihdr)
    chunk("IDAT", idat)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/**
 * KSNET 전문(앱의 KscatTelegram / MockTelegram 과 같은 고정 폭 배치)에서 필드 값을 꺼낸다.
 * 길이가 모자라면 null.
 */
internal object VanTelegram {
    private val REQUEST = listOf(
        "length" to 4, "stx" to 1, "txnType" to 2, "jobType" to 2, "msgType" to 4, "txnForm" to 1, "terminalId" to 10,
        "companyInfo" to 4, "serialNo" to 12, "posEntryMode" to 1, "txnUniqueNo" to 20, "plainCardNo" to 20,
        "encryptedYn" to 1, "swModelNo" to 16, "readerModelNo" to 16, "encryptionInfo" to 40, "track2" to 37, "fs" to 1,
        "installment" to 2, "totalAmount" to 12, "serviceFee" to 12, "tax" to 12, "supplyAmount" to 12, "taxFreeAmount" to 12,
    )
    private val RESPONSE = listOf(
        "length" to 4, "stx" to 1, "txnType" to 2, "jobType" to 2, "msgType" to 4, "txnForm" to 1, "terminalId" to 10,
        "companyInfo" to 4, "serialNo" to 12, "status" to 1, "responseCode" to 4, "issuerResponseCode" to 4,
        "txnDateTime" to 12, "cardType" to 1, "message1" to 16, "message2" to 16, "approvalNo" to 12, "issuerTxnNo" to 20,
        "merchantNo" to 15, "issuerCode" to 2, "cardName" to 16, "acquirerCode" to 2, "acquirerName" to 16, "wkIndex" to 2,
        "workingKey" to 16, "balance" to 9, "point1" to 9, "point2" to 9, "point3" to 9, "notice1" to 20, "notice2" to 40,
        "reserved" to 5, "ksnetReserved" to 40, "maskedCardNo" to 30,
    )
    private val EUC_KR = charset("EUC-KR")

    private fun fields(bytes: ByteArray, layout: List<Pair<String, Int>>): Map<String, String>? {
        if (bytes.size < layout.sumOf { it.second }) return null
        var at = 0
        return layout.associate { (name, len) ->
            val v = String(bytes, at, len, EUC_KR).trim()
            at += len
            name to v
        }
    }

    fun request(base64: String?): Map<String, String>? =
        base64?.let { runCatching { java.util.Base64.getDecoder().decode(it) }.getOrNull() }?.let { fields(it, REQUEST) }

    fun response(base64: String?): Map<String, String>? =
        base64?.let { runCatching { java.util.Base64.getDecoder().decode(it) }.getOrNull() }?.let { fields(it, RESPONSE) }
}
