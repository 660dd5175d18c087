/*
 * Builds the app-wide singletons that Hilt hands out: the HTTP client and KioskApi, the Room
 * database and its DAO, and small adapters that let feature classes queue and upload data. One
 * KioskApi with a fixed interceptor chain serves diagnostics, activity tracking, ad impressions
 * and sync, and one CacheDao backs the pending acks, the diagnostic and activity queues, and
 * Strings. Most features receive anonymous objects that forward each call to the DAO or the API,
 * so the feature classes never touch Room or Retrofit types directly. Interceptor callbacks reach
 * the diagnostics, the agent loop and the payment state through static holders that are read when
 * a request runs, not through injection.
 */
package kr.co.selraria.order.di

import android.content.Context
import android.util.Log

import androidx.room.Room

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import java.util.concurrent.CancellationException

import kr.co.selraria.order.core.cache.AppDatabase
import kr.co.selraria.order.core.cache.CacheDao
import kr.co.selraria.order.core.cache.DiagnosticEventEntity
import kr.co.selraria.order.core.cache.MIGRATION_1_2
import kr.co.selraria.order.core.cache.MIGRATION_2_3
import kr.co.selraria.order.core.cache.MIGRATION_3_4
import kr.co.selraria.order.core.cache.MIGRATION_4_5
import kr.co.selraria.order.core.cache.MIGRATION_5_6
import kr.co.selraria.order.core.cache.MIGRATION_6_7
import kr.co.selraria.order.core.cache.PendingAck
import kr.co.selraria.order.core.cache.PendingEvent
import kr.co.selraria.order.core.i18n.Strings
import kr.co.selraria.order.core.network.ActivityEventBatch
import kr.co.selraria.order.core.network.ActivityEventDto
import kr.co.selraria.order.core.network.AdImpressionBatchRequest
import kr.co.selraria.order.core.network.AdImpressionMultiItemDto
import kr.co.selraria.order.core.network.AdImpressionMultiRequest
import kr.co.selraria.order.core.network.AppUpgradeInterceptor
import kr.co.selraria.order.core.network.AuthRevocationInterceptor
import kr.co.selraria.order.core.network.AuthRevocationPolicy
import kr.co.selraria.order.core.network.DeviceAuth
import kr.co.selraria.order.core.network.DeviceKeyStore
import kr.co.selraria.order.core.network.DiagnosticEventBatch
import kr.co.selraria.order.core.network.DiagnosticEventDto
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.network.TabletKeyInterceptor
import kr.co.selraria.order.core.sync.RetrofitSyncApi
import kr.co.selraria.order.core.sync.RoomSyncCache
import kr.co.selraria.order.core.sync.SyncEngine
import kr.co.selraria.order.feature.agent.AgentLoopHolder
import kr.co.selraria.order.feature.agent.HeartbeatResilience
import kr.co.selraria.order.feature.agent.PendingAckStore
import kr.co.selraria.order.feature.diagnostics.AndroidDiagnosticContext
import kr.co.selraria.order.feature.diagnostics.DiagnosticLog
import kr.co.selraria.order.feature.diagnostics.DiagnosticQueuePort
import kr.co.selraria.order.feature.diagnostics.DiagnosticRequestInterceptor
import kr.co.selraria.order.feature.diagnostics.DiagnosticSendPort
import kr.co.selraria.order.feature.diagnostics.DiagnosticSendResult
import kr.co.selraria.order.feature.diagnostics.DiagnosticsHolder
import kr.co.selraria.order.feature.idlead.AdImpressionBatchFallback
import kr.co.selraria.order.feature.idlead.AdImpressionCounter
import kr.co.selraria.order.feature.idlead.AdImpressionItem
import kr.co.selraria.order.feature.idlead.AdImpressionSendPort
import kr.co.selraria.order.feature.idlead.AdImpressionStorePort
import kr.co.selraria.order.feature.idlead.AdImpressionTally
import kr.co.selraria.order.feature.kioskadmin.PinCache
import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.payment.KscatGate
import kr.co.selraria.order.feature.tracking.ActivityQueuePort
import kr.co.selraria.order.feature.tracking.ActivitySendPort
import kr.co.selraria.order.feature.tracking.ActivityTracker
import kr.co.selraria.order.feature.tracking.GuestSession

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    // 426 이후 자동 업데이트 확인처럼 앱 수명 동안 도는 일회성 작업을 올리는 스코프.
    private val upgradeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The interceptors read tabletKey from this shared store, the diagnostic sender and sync read
     * tabletId, and the revocation callback writes tabletKey back to null.
     */
    @Provides @Singleton
    fun provideKeyStore(@ApplicationContext ctx: Context): DeviceKeyStore = DeviceKeyStore(ctx)

    @Provides @Singleton
    fun providePinCache(@ApplicationContext ctx: Context): PinCache = PinCache(ctx)

    /**
     * OkHttp runs application interceptors in the order they are added, each one wrapping the rest
     * of the chain. The tablet-key interceptor therefore sees each outgoing request first, and the
     * upgrade interceptor is the one closest to the network.
     */
    @Provides @Singleton
    fun provideKioskApi(keyStore: DeviceKeyStore): KioskApi {
        // 서버 응답의 모르는 필드는 무시한다.
        val json = Json { ignoreUnknownKeys = true }
        // keyProvider is a lambda, so the key is read on every request. A key set at registration,
        // or cleared by onRevoked, takes effect without rebuilding the client.
        val client = OkHttpClient.Builder()
            .addInterceptor(TabletKeyInterceptor(
                keyProvider = { keyStore.tabletKey },
                versionCode = 20389,
            ))
            // 실패한 요청은 진단 로그로 남기고, 요청이 성공하면 밀린 진단을 비우고
            // 하트비트가 아닌 요청이면 하트비트를 당긴다.
            .addInterceptor(DiagnosticRequestInterceptor(
                onFailure = { kind, code, type, detail ->
                    DiagnosticsHolder.current?.record("request_failed", kind, code, type, detail = detail)
                },
                onSuccess = { apiPath ->
                    DiagnosticsHolder.current?.flushOnRequestSuccess()
                    if (!HeartbeatResilience.isHeartbeatPath(apiPath)) {
                        // Because of the path check, a successful heartbeat never nudges another
                        // heartbeat. The `?.` makes this a no-op until an agent loop has been
                        // placed in the holder.
                        AgentLoopHolder.current?.nudgeHeartbeat("request_ok")
                    }
                },
            ))
            // 인증 거절이 이어지면 키를 지우고 등록 화면으로 돌린다. 결제 진행 여부는 정책에 넘긴다.
            .addInterceptor(AuthRevocationInterceptor(
                keyPresent = { keyStore.tabletKey != null },
                policy = AuthRevocationPolicy(
                    isBusy = { KscatGate.inFlight || CheckoutViewModel.checkoutActive },
                    onRevoked = {
                        Log.w("DeviceAuth", "인증 거절이 이어져 키를 지운다 — 등록 화면으로")
                        keyStore.tabletKey = null
                        DeviceAuth.markRevoked()
                    },
                ),
            ))
            // 426 을 받으면 최신 발행본을 확인해 자동 업데이트를 시도한다.
            .addInterceptor(AppUpgradeInterceptor(onUpgradeRequired = {
                upgradeScope.launch {
                    // Launching on upgradeScope lets the interceptor return without waiting for
                    // the update check. With SupervisorJob, a failed check does not cancel the
                    // scope, so a later 426 can still launch a new one.
                    Log.w("AppUpgrade", "서버가 426 — 최신 발행본을 확인한다")
                    // runCatching keeps exceptions from maybeAutoUpdate inside this coroutine. If
                    // no agent loop is held, nothing runs.
                    runCatching { AgentLoopHolder.current?.maybeAutoUpdate() }
                }
            }))
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("kiosk.baseUrl", "https://api.kiosk-service.example").trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(KioskApi::class.java)
    }

    /**
     * A database found at any version from 1 to 6 is upgraded by running the listed steps one
     * after another, for example 4→5, 5→6, 6→7. No destructive fallback is configured, so a
     * version with no migration path makes Room throw when it opens the database instead of wiping
     * the data.
     */
    @Provides @Singleton
    fun provideDatabase(@ApplicationContext ctx: Context): AppDatabase =
        Room.databaseBuilder(ctx, AppDatabase::class.java, "selraria-order.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
            .build()

    /**
     * This single DAO instance is shared by every adapter and engine in this module.
     */
    @Provides @Singleton
    fun provideCacheDao(db: AppDatabase): CacheDao = db.cacheDao()

    /**
     * Each method forwards one-to-one to CacheDao, keyed by the same commandId the agent uses to
     * track an ack.
     */
    @Provides @Singleton
    fun providePendingAckStore(dao: CacheDao): PendingAckStore = object : PendingAckStore {
        override suspend fun save(row: PendingAck) = dao.savePendingAck(row)
        override suspend fun all(): List<PendingAck> = dao.pendingAcks()
        override suspend fun delete(commandId: String) = dao.deletePendingAck(commandId)
        override suspend fun bump(commandId: String) = dao.bumpPendingAck(commandId)
    }

    @Provides @Singleton
    fun provideDiagnosticLog(
        @ApplicationContext ctx: Context,
        api: KioskApi,
        dao: CacheDao,
        keyStore: DeviceKeyStore,
    ): DiagnosticLog {
        // take returns (id, payloadJson) pairs, which lets DiagnosticLog delete exactly the ids it
        // has just sent.
        val queue = object : DiagnosticQueuePort {
            override suspend fun save(id: String, payloadJson: String, createdAt: Long) =
                dao.saveDiagnosticEvent(DiagnosticEventEntity(id, payloadJson, createdAt))
            override suspend fun take(limit: Int): List<Pair<String, String>> =
                dao.diagnosticEvents(limit).map { it.id to it.payloadJson }
            override suspend fun delete(ids: List<String>) = dao.deleteDiagnosticEvents(ids)
            override suspend fun count(): Int = dao.diagnosticEventCount()
            override suspend fun dropOldest(count: Int) = dao.dropOldestDiagnosticEvents(count)
        }
        // 태블릿 id 가 아직 없으면 업로드를 건너뛰고 FAILED 로 돌려준다.
        val sender = object : DiagnosticSendPort {
            override suspend fun send(batch: List<DiagnosticEventDto>): DiagnosticSendResult {
                // tabletId is read on each send, so events wait in the queue until registration
                // provides an id.
                val tabletId = keyStore.tabletId ?: return DiagnosticSendResult.FAILED
                return try {
                    api.uploadDiagnostics(tabletId, DiagnosticEventBatch(batch)); DiagnosticSendResult.SENT
                } catch (e: HttpException) {
                    // 400/422 만 REJECTED 로, 그 밖의 실패는 FAILED 로 돌려준다.
                    if (e.code() == 400 || e.code() == 422) DiagnosticSendResult.REJECTED else DiagnosticSendResult.FAILED
                } catch (e: CancellationException) {
                    throw e  // 취소를 FAILED 로 삼키지 않는다.
                } catch (e: Throwable) {
                    // The CancellationException branch comes before this one, so only other
                    // errors, such as I/O failures, end up here as FAILED.
                    DiagnosticSendResult.FAILED
                }
            }
        }
        // DiagnosticLog gets its own IO scope with a SupervisorJob, separate from upgradeScope, so
        // one failed upload job does not cancel the others.
        return DiagnosticLog(queue, sender, AndroidDiagnosticContext(ctx), CoroutineScope(SupervisorJob() + Dispatchers.IO), logWarn = { msg, t -> Log.w("Diagnostics", msg, t) })
    }

    /**
     * This adapter has the same shape as the diagnostic queue but is backed by the PendingEvent
     * rows and their own count and drop methods.
     */
    @Provides @Singleton
    fun provideActivityQueue(dao: CacheDao): ActivityQueuePort = object : ActivityQueuePort {
        override suspend fun save(id: String, payloadJson: String, createdAt: Long) =
            dao.savePendingEvent(PendingEvent(id, payloadJson, createdAt))
        override suspend fun take(limit: Int): List<Pair<String, String>> =
            dao.pendingEvents(limit).map { it.id to it.payloadJson }
        override suspend fun delete(ids: List<String>) = dao.deletePendingEvents(ids)
        override suspend fun count(): Int = dao.pendingEventCount()
        override suspend fun dropOldest(count: Int) = dao.dropOldestEvents(count)
    }

    @Provides @Singleton
    fun provideActivitySender(api: KioskApi): ActivitySendPort = object : ActivitySendPort {
        // Unlike the diagnostic sender, this catches nothing: any HTTP or network error is thrown
        // to ActivityTracker to handle.
        override suspend fun send(events: List<ActivityEventDto>) {
            api.sendActivityEvents(ActivityEventBatch(events))
        }
    }

    @Provides @Singleton
    fun provideActivityTracker(
        queue: ActivityQueuePort,
        sender: ActivitySendPort,
        session: GuestSession,
    ): ActivityTracker = ActivityTracker(queue, sender, session, logWarn = { msg, t -> Log.w("NuruTrack", msg, t) })

    @Provides @Singleton
    fun provideAdImpressionCounter(
        @ApplicationContext ctx: Context,
        api: KioskApi,
    ): AdImpressionCounter {
        // 미전송 집계를 SharedPreferences 에 [count, firstAt, lastAt] 배열로 적어 두고 다시 읽는다.
        val prefs = ctx.getSharedPreferences("ad_impressions", Context.MODE_PRIVATE)
        val store = object : AdImpressionStorePort {
            override fun load(): Map<String, AdImpressionTally> {
                // If nothing has been saved yet, the result is an empty map.
                val raw = prefs.getString("tallies", null) ?: return emptyMap()
                // A value that is not a JSON object yields an empty map. Inside the object,
                // mapNotNull drops each entry that is not an array or whose first three items do
                // not parse. For example, {"a":[3,100,200],"b":"x"} loads as just a → (3, 100,
                // 200).
                return (Json.parseToJsonElement(raw) as? JsonObject)?.mapNotNull { (adId, el) ->
                    val arr = el as? JsonArray ?: return@mapNotNull null
                    // An array with fewer than three items throws when indexed, and runCatching
                    // turns that into a skipped entry.
                    runCatching {
                        adId to AdImpressionTally(
                            arr[0].toString().toInt(),
                            arr[1].toString().toLong(),
                            arr[2].toString().toLong(),
                        )
                    }.getOrNull()
                }?.toMap() ?: emptyMap()
            }

            // Each call serializes the whole map and replaces the stored string, so saving a map
            // without an ad erases that ad's tally.
            override fun save(all: Map<String, AdImpressionTally>) {
                val json = JsonObject(all.mapValues { (_, t) ->
                    JsonArray(listOf(JsonPrimitive(t.count), JsonPrimitive(t.firstAt), JsonPrimitive(t.lastAt)))
                }).toString()
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().putString("tallies", json).apply()
            }
        }
        val sender = object : AdImpressionSendPort {
            // Errors are not caught here, so a failed single send reaches AdImpressionCounter as
            // an exception.
            override suspend fun send(adId: String, count: Int, periodStart: String, periodEnd: String) {
                api.recordImpressions(
                    adId,
                    AdImpressionBatchRequest(
                        count,
                        periodStart,
                        periodEnd,
                    ),
                )
            }
            // null tells the caller to fall back to single sends; otherwise the result maps each
            // adId to its status. For example, with items [a, b, c] and two results, c maps to
            // "error". If an adId appears twice, toMap keeps the status of the later one.
            override suspend fun sendBatch(items: List<AdImpressionItem>): Map<String, String>? {
                val ack = try {
                    api.recordImpressionsMulti(AdImpressionMultiRequest(items.map {
                        AdImpressionMultiItemDto(it.adId, it.count, it.periodStart, it.periodEnd)
                    }))
                } catch (e: HttpException) {
                    // HTTP codes that isUnsupported rejects, and all non-HTTP exceptions,
                    // propagate to the caller unchanged.
                    if (!AdImpressionBatchFallback.isUnsupported(e.code())) throw e
                    return null  // 단건 전송으로 폴백
                }
                // 결과를 요청 순서대로 인덱스로 매칭하고, 빠진 항목은 "error" 로 본다.
                return items.mapIndexed { i, item -> item.adId to (ack.results.getOrNull(i)?.status ?: "error") }.toMap()
            }
        }
        return AdImpressionCounter(
            store = store,
            sender = sender,
            logWarn = { msg, t -> Log.w("NuruAdImp", msg, t) },
        )
    }

    /**
     * The tabletId lambda is evaluated when RetrofitSyncApi calls it, so the sync engine picks up
     * an id assigned after the app starts.
     */
    @Provides @Singleton
    fun provideSyncEngine(api: KioskApi, dao: CacheDao, keyStore: DeviceKeyStore): SyncEngine =
        SyncEngine(
            RetrofitSyncApi(api) { keyStore.tabletId },
            RoomSyncCache(dao),
        )

    /**
     * Strings reads through the same CacheDao as the other stores.
     */
    @Provides @Singleton
    fun provideStrings(dao: CacheDao): Strings = Strings(dao)
}
