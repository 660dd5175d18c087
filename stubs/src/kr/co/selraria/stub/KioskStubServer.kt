// 키오스크 서버 대역(stand-in): 앱의 KioskApi 가 부르는 엔드포인트만 127.0.0.1 에서 답하는 작은 HTTP 서버.
// 로컬 실행과 테스트용이다. 실제 서버가 없는 곳에서 kiosk-data.json 을 메모리에 올려 그 위에서 계산해 답한다.
package kr.co.selraria.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * 키오스크 서버 대역.
 *
 * [seedJson] 은 kiosk-data.json 의 내용, [mediaDir] 에 파일이 있으면 `/media/…` 로 그대로 내주고
 * (예: 앱 릴리스 APK), 데이터가 가리키는 PNG 경로는 자리 표시 이미지를 만들어 내준다.
 */
class KioskStubServer(
    seedJson: String,
    private val mediaDir: File? = null,
    clock: Clock = Clock.systemUTC(),
) {
    /** kiosk-data.json 파일로 띄운다. 같은 폴더의 media/ 가 미디어 폴더다. */
    constructor(dataFile: File) : this(dataFile.readText(), File(dataFile.absoluteFile.parentFile, "media"))

    private val store = KioskStore(Json.parseToJsonElement(seedJson).jsonObject, clock)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Volatile
    var port: Int = 0
        private set

    /** 앱의 base URL 로 쓸 주소, 예: "http://127.0.0.1:8787/". */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** 127.0.0.1 에 띄우고 잡은 포트를 돌려준다. 0 이면 빈 포트를 고른다. */
    fun start(port: Int = 0): Int {
        check(server == null) { "이미 떠 있다" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newFixedThreadPool(8) { r -> Thread(r, "kiosk-stub").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        this.port = s.address.port
        synchronized(store) { store.baseUrl = baseUrl }
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ── 드라이버·테스트가 실행 중에 데이터를 바꾸는 창구 ─────────────────────
    /** 단말을 등록(또는 폐기 취소)한다. 키는 androidId. 돌려주는 값은 tabletId. */
    fun addTablet(androidId: String, roomId: String? = null, siteId: String? = null): String =
        synchronized(store) { store.addTablet(androidId, roomId, siteId) }.also { lastDevice = androidId }

    /** 단말에 객실을 배정한다(null 이면 배정 해제). */
    fun assignRoom(androidId: String, roomId: String?) = synchronized(store) { store.assignRoom(androidId, roomId) }

    /** 서버가 이 단말의 키를 더는 알지 못하게 한다: 이후 401, 등록 상태는 미등록. */
    fun revokeTablet(androidId: String) = synchronized(store) { store.revokeTablet(androidId) }

    /**
     * 컬렉션(tiles, notices, products, stores, categories, optionGroups, ads, promotions, i18n, languages,
     * roomServiceItems, sites, appRelease …)의 한 행을 넣거나 고친다. 있는 행이면 준 필드만 바뀐다(null 은 지움).
     */
    fun upsert(collection: String, rowJson: String) =
        synchronized(store) { store.upsert(collection, Json.parseToJsonElement(rowJson).jsonObject) }

    fun remove(collection: String, id: String) = synchronized(store) { store.remove(collection, id) }

    /** 원격 명령을 대기열에 넣는다. 돌려주는 값은 명령 id. */
    fun queueCommand(androidId: String, commandType: String, params: Map<String, String> = emptyMap()): String =
        synchronized(store) { store.queueCommand(androidId, commandType, params) }

    fun answerInquiry(inquiryId: String, answer: String) = synchronized(store) { store.answerInquiry(inquiryId, answer) }

    /** 주문(id 또는 주문번호)의 상태를 바꾼다. [storeId] 를 주면 그 매장의 상태만. */
    fun setOrderStatus(orderRef: String, status: String, storeId: String? = null) =
        synchronized(store) { store.setOrderStatus(orderRef, status, storeId) }

    /** false 면 주문 생성을 503 order_intake_paused 로 거절한다(결제 승인 뒤 접수 실패). */
    var orderIntakeOpen: Boolean
        get() = synchronized(store) { store.orderIntakeOpen }
        set(value) = synchronized(store) { store.orderIntakeOpen = value }

    /**
     * 컬렉션이나 수신 기록의 현재 내용: orders, roomServiceOrders, inquiries, commands, tablets, pendingDevices,
     * paymentIntents, activityEvents, diagnostics, heartbeats, adImpressions, syncAcks, requests, 또는 시드 컬렉션.
     */
    fun dump(collection: String): JsonArray = synchronized(store) { store.dump(collection) }

    /** [addTablet] 으로 마지막에 등록한 단말 — 단말을 생략한 [command] 의 대상. */
    @Volatile
    private var lastDevice: String? = null

    /**
     * 드라이버의 `server …` 한 줄을 위 창구로 옮긴다. 단말을 생략하면 마지막에 provision 한 단말.
     *   provision ANDROID_ID [ROOM_ID] | revoke [ANDROID_ID] | room [ANDROID_ID] ROOM_ID|none
     *   queue TYPE [key=value …] | answer INQUIRY_ID TEXT | order ORDER STATUS [STORE_ID] | intake open|closed
     *   upsert COLLECTION JSON | remove COLLECTION ID | dump COLLECTION | url
     */
    fun command(line: String): String {
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val args = words.drop(1)
        fun last() = lastDevice ?: throw IllegalArgumentException("provision 한 단말이 아직 없다")
        fun rest(from: Int) = line.trim().split(Regex("\\s+"), limit = from + 1).getOrElse(from) { "" }
        return when (words.firstOrNull()) {
            "provision" -> {
                val id = args.getOrNull(0) ?: throw IllegalArgumentException("provision ANDROID_ID [ROOM_ID]")
                val tabletId = addTablet(id, args.getOrNull(1))
                "provisioned $id as $tabletId"
            }
            "revoke" -> (args.getOrNull(0) ?: last()).let { revokeTablet(it); "revoked $it" }
            "room" -> {
                val (id, room) = if (args.size >= 2) args[0] to args[1] else last() to (args.getOrNull(0) ?: "none")
                assignRoom(id, room.takeIf { it != "none" })
                "room of $id: $room"
            }
            "queue" -> {
                val type = args.getOrNull(0) ?: throw IllegalArgumentException("queue TYPE [key=value …]")
                val params = LinkedHashMap<String, String>()
                var key: String? = null
                for (w in args.drop(1)) {
                    if ('=' in w) { key = w.substringBefore('='); params[key] = w.substringAfter('=') }
                    else key?.let { params[it] = params[it] + " " + w }
                }
                "queued " + queueCommand(last(), type, params)
            }
            "answer" -> args.getOrNull(0)?.let { answerInquiry(it, rest(2)); "answered $it" }
                ?: throw IllegalArgumentException("answer INQUIRY_ID TEXT")
            "order" -> {
                require(args.size >= 2) { "order ORDER STATUS [STORE_ID]" }
                setOrderStatus(args[0], args[1], args.getOrNull(2))
                "order ${args[0]}: ${args[1]}"
            }
            "intake" -> { orderIntakeOpen = args.getOrNull(0) != "closed"; "order intake ${if (orderIntakeOpen) "open" else "closed"}" }
            "upsert" -> args.getOrNull(0)?.let { upsert(it, rest(2)); "upserted into $it" }
                ?: throw IllegalArgumentException("upsert COLLECTION JSON")
            "remove" -> {
                require(args.size >= 2) { "remove COLLECTION ID" }
                remove(args[0], args[1])
                "removed ${args[1]} from ${args[0]}"
            }
            "dump" -> dump(args.getOrNull(0) ?: throw IllegalArgumentException("dump COLLECTION")).toString()
            "url" -> baseUrl
            else -> throw IllegalArgumentException("모르는 명령: $line")
        }
    }

    // ── HTTP ─────────────────────────────────────────────
    private class Call(
        val params: Map<String, String>,
        val query: Map<String, String>,
        val headers: Headers,
        val body: JsonObject?,
        val tablet: JsonObject?,
    ) {
        val t: JsonObject get() = tablet!!
        fun body(): JsonObject = body ?: throw ApiError(400, "invalid_request")
        fun p(name: String): String = params.getValue(name)

        /** `/v1/tablets/{id}/…` 는 키의 단말과 경로의 단말이 같아야 한다. */
        fun own(): JsonObject = if (t.s("tabletId") == params["id"]) t else throw ApiError(403, "tablet_mismatch")
    }

    private class Reply(val status: Int, val body: JsonElement?, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, pattern: String, val auth: Boolean = true, val gated: Boolean = true, val handle: (Call) -> Reply) {
        private val parts = pattern.split('/')
        fun match(segs: List<String>): Map<String, String>? {
            if (segs.size != parts.size) return null
            val params = HashMap<String, String>()
            for ((p, s) in parts.zip(segs)) {
                if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
            }
            return params
        }
    }

    private fun ok(body: JsonElement) = Reply(200, body)

    private val routes = listOf(
        Route("GET", "v1/kiosk/provision/status", auth = false, gated = false) {
            ok(store.provisionStatus(it.query["androidId"]?.takeIf(String::isNotBlank) ?: throw ApiError(400, "invalid_request", mapOf("field" to "androidId"))))
        },
        Route("GET", "v1/kiosk/session") { ok(store.session(it.t)) },
        Route("GET", "v1/kiosk/hub") { ok(store.hub(it.t)) },
        Route("GET", "v1/kiosk/languages") { ok(store.languages()) },
        Route("GET", "v1/kiosk/i18n/dictionary") { ok(store.dictionary(it.query["lang"] ?: "ko")) },
        Route("GET", "v1/kiosk/notices") { c ->
            val (list, etag) = store.notices(c.t)
            Reply(if (c.headers.getFirst("If-None-Match") == etag) 304 else 200, list, mapOf("ETag" to etag))
        },
        Route("GET", "v1/kiosk/sync/versions") { ok(store.syncVersions(it.query)) },
        Route("GET", "v1/kiosk/sync/{entityType}") { ok(store.sync(it.p("entityType"), it.query["since"])) },
        Route("POST", "v1/tablets/{id}/sync/ack") { ok(store.syncAck(it.own(), it.body())) },
        Route("PATCH", "v1/kiosk/fcm-token") { ok(store.registerFcmToken(it.t, it.body())) },
        Route("GET", "v1/kiosk/orders") { ok(store.orders(it.t, it.query["limit"]?.toIntOrNull() ?: 20)) },
        Route("POST", "v1/kiosk/orders") { ok(store.createOrder(it.t, it.body())) },
        Route("GET", "v1/kiosk/appRelease/latest", gated = false) { ok(store.latestRelease()) },
        Route("POST", "v1/kiosk/ads/impressions") { ok(store.impressionsMulti(it.t, it.body())) },
        Route("POST", "v1/kiosk/ads/{adId}/impression") { ok(store.impressionOne(it.t, it.p("adId"), it.body)) },
        Route("POST", "v1/kiosk/cart/delivery-fee-preview") { ok(store.previewDeliveryFee(it.t, it.body())) },
        Route("POST", "v1/kiosk/cart/validate") { ok(store.validateCart(it.t, it.body())) },
        Route("POST", "v1/kiosk/payments/prepare") { ok(store.preparePayment(it.t, it.body())) },
        Route("POST", "v1/kiosk/payments/cancel/prepare") { ok(store.prepareCancel(it.t, it.body())) },
        Route("POST", "v1/kiosk/payments/cancel/complete") { ok(store.completeCancel(it.t, it.body())) },
        Route("GET", "v1/kiosk/roomService/items") { ok(store.roomServiceItems()) },
        Route("POST", "v1/kiosk/roomService/orders") { ok(store.createRoomServiceOrder(it.t, it.body())) },
        Route("POST", "v1/kiosk/inquiries") { ok(store.submitInquiry(it.t, it.body())) },
        Route("GET", "v1/kiosk/inquiries") { ok(store.inquiries(it.t)) },
        Route("POST", "v1/kiosk/inquiries/read") { store.markInquiriesRead(it.t, it.body()); Reply(204, null) },
        Route("POST", "v1/tablets/{id}/pin/verify") { ok(store.verifyPin(it.own(), it.body())) },
        Route("POST", "v1/tablets/{id}/heartbeat") { ok(store.heartbeat(it.own(), it.body())) },
        Route("GET", "v1/kiosk/commands") { ok(store.pendingCommands(it.t)) },
        Route("POST", "v1/tablets/{id}/commands/{cid}/ack") { ok(store.ackCommand(it.own(), it.p("cid"), it.body())) },
        Route("POST", "v1/kiosk/activityEvents") { ok(store.activityEvents(it.t, it.body())) },
        Route("POST", "v1/tablets/{id}/diagnostics") { ok(store.diagnostics(it.own(), it.body())) },
    )

    private fun dispatch(method: String, segs: List<String>, query: Map<String, String>, headers: Headers, bytes: ByteArray): Reply = try {
        val matches = routes.mapNotNull { r -> r.match(segs)?.let { r to it } }
        if (matches.isEmpty()) throw ApiError(404, "not_found")
        val (route, params) = matches.firstOrNull { it.first.method == method } ?: throw ApiError(405, "method_not_allowed")
        val body = if (bytes.isEmpty()) null else
            runCatching { Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) }.getOrNull() as? JsonObject ?: throw ApiError(400, "invalid_json")
        // 426: 지원 최저 버전보다 낮은 앱은 주문·조회를 받지 않는다(릴리스 조회와 등록 확인은 예외).
        val min = store.minSupportedVersionCode()
        val have = headers.getFirst("X-App-Version-Code")?.toIntOrNull()
        if (route.gated && min != null && have != null && have < min) throw ApiError(426, "upgrade_required", mapOf("minSupportedVersionCode" to min))
        val tablet = if (route.auth) store.tabletByKey(headers.getFirst("X-Tablet-Key")) ?: throw ApiError(401, "invalid_tablet_key") else null
        route.handle(Call(params, query, headers, body, tablet))
    } catch (e: ApiError) {
        Reply(e.status, json(mapOf("error" to e.code) + e.extra))
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimStart('/')
            if (path.startsWith("media/")) return serveMedia(ex, decode(path.removePrefix("media/")))
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                decode(k) to decode(it.substringAfter('=', ""))
            }
            val bytes = ex.requestBody.readBytes()
            val reply = synchronized(store) {
                dispatch(ex.requestMethod, path.split('/').map(::decode), query, ex.requestHeaders, bytes).also { r ->
                    store.record("requests", obj("method" to ex.requestMethod, "path" to "/$path", "status" to r.status))
                }
            }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            send(ex, reply.status, if (reply.status == 204 || reply.status == 304) null else reply.body?.toString()?.toByteArray(), "application/json; charset=utf-8")
        } catch (e: Throwable) {
            runCatching { send(ex, 500, json(mapOf("error" to "internal", "detail" to e.toString())).toString().toByteArray(), "application/json; charset=utf-8") }
        } finally {
            ex.close()
        }
    }

    private fun serveMedia(ex: HttpExchange, rel: String) {
        val dir = mediaDir?.canonicalFile
        val file = dir?.let { File(it, rel).canonicalFile }?.takeIf { it.isFile && it.path.startsWith(dir.path + File.separator) }
        when {
            ex.requestMethod != "GET" -> send(ex, 405, null, null)
            file != null -> send(ex, 200, file.readBytes(), contentType(rel))
            rel.lowercase().endsWith(".png") && synchronized(store) { store.mediaKnown(rel) } -> send(ex, 200, placeholderPng(rel), "image/png")
            // 릴리스가 가리키는 APK 는 파일이 없으면 자리 표시 바이트로 내준다(설치 세션까지만 가는 대역).
            rel.lowercase().endsWith(".apk") && synchronized(store) { store.mediaKnown(rel) } ->
                send(ex, 200, "placeholder apk: $rel".toByteArray(), contentType(rel))
            else -> send(ex, 404, null, null)
        }
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        "apk" -> "application/vnd.android.package-archive"
        "json" -> "application/json"
        else -> "application/octet-stream"
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray?, type: String?) {
        if (bytes == null) {
            ex.sendResponseHeaders(status, -1)
            return
        }
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
