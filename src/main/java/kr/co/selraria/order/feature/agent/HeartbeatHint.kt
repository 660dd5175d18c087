package kr.co.selraria.order.feature.agent

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * heartbeat 응답의 대기 명령 hint.
 *
 * 서버는 응답에 대기 중인 명령 수(`pendingCommands`)를 싣는다. hint가 없으면(null) 서버가 알려 주지
 * 않은 것이므로 가져오기를 한 번 시도한다.
 */
object HeartbeatHint {
    /** 응답에서 대기 명령 수를 읽는다. 없거나 읽을 수 없으면 null. true/false 는 1/0 으로 본다. */
    fun pendingCommands(resp: JsonElement): Int? {
        // A response that is not an object has no hint, so the caller pulls once.
        val obj = resp as? JsonObject ?: return null
        // Fields are read from a `data` wrapper when present, else from the root.
        val body = (obj["data"] as? JsonObject) ?: obj
        // Keys are tried in KEYS order. The first key with a readable int or boolean decides, and
        // later keys are ignored.
        for (key in KEYS) {
            val p = body[key] as? JsonPrimitive ?: continue
            // The int form wins over the boolean form. A negative count is clamped to 0, so -2
            // means nothing to pull.
            p.intOrNull?.let { return it.coerceAtLeast(0) }
            p.booleanOrNull?.let { return if (it) 1 else 0 }
        }
        return null
    }

    /** 대기 명령을 가져올지. 0이면 건너뛰고, 1 이상이거나 hint가 없으면(null) 가져온다. */
    fun shouldPull(hint: Int?): Boolean = hint == null || hint > 0

    /**
     * The order matters: a count is preferred over the yes/no flag.
     */
    private val KEYS = listOf("pendingCommands", "pendingCommandCount", "hasPendingCommands")
}
