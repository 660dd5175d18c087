package kr.co.selraria.order.core.fcm

import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.network.KioskApi
import kr.co.selraria.order.core.notify.GuestAlertCenter
import kr.co.selraria.order.core.sync.JitteredSync
import kr.co.selraria.order.core.sync.SyncEngine
import kr.co.selraria.order.core.sync.SyncTrigger
import kr.co.selraria.order.feature.agent.AgentLoopHolder
import kr.co.selraria.order.feature.payment.KscatGate

/**
 * FCM 서비스 — 토큰 등록 + 푸시 메시지 수신.
 *
 *  - data 의 `type` 에 따른 라우팅은 [PushRouter] 참고.
 */
@AndroidEntryPoint(FirebaseMessagingService::class)
class OrderMessagingService : Hilt_OrderMessagingService() {

    @Inject lateinit var api: KioskApi
    @Inject lateinit var syncEngine: SyncEngine

    /** 백그라운드 작업용 scope — 한 작업의 실패가 다른 작업을 취소하지 않는다. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** [PushRouter] 가 type 별로 호출하는 동작들. */
    private val targets: PushTargets = object : PushTargets {
        override suspend fun sync() {
            runCatching { syncEngine.syncAll(trigger = SyncTrigger.FCM) }
                // 동기화 성공 여부와 관계없이 카탈로그 재로드 훅을 호출한다.
                .also { runCatching { ContentRefreshHolder.reloadCatalog?.invoke() } }
            // Discards the runCatching result so sync always returns Unit.
            Unit
        }

        override suspend fun syncDeferred() {
            jittered.trigger()
        }

        override suspend fun commands() {
            runCatching { AgentLoopHolder.current?.processCommands() }
        }

        override suspend fun inquiries() {
            // 1:1 문의 목록 재로드 훅 — 미등록이면 no-op.
            runCatching { ContentRefreshHolder.reloadInquiries?.invoke() }
        }

        override suspend fun orders(status: String?, orderNumber: String?, prepMinutes: Int?) {
            // 게스트 알림을 먼저 띄운다.
            GuestAlertCenter.announce(status, orderNumber, prepMinutes)
            // 주문 목록 재로드 훅 — 미등록이면 no-op.
            runCatching { ContentRefreshHolder.reloadOrders?.invoke() }
        }

        override suspend fun content() {
            // 콘텐츠 refresh 훅 — 미등록이면 no-op.
            runCatching { ContentRefreshHolder.refresh?.invoke() }
        }

        override suspend fun appUpdate() {
            // 결제 진행 중에는 자동 업데이트를 보류한다.
            if (KscatGate.inFlight) return
            runCatching { AgentLoopHolder.current?.maybeAutoUpdate() }
        }
    }

    private val jittered: JitteredSync
        get() {
            // Reassigned on every access so the shared JitteredSync always runs this instance's
            // targets and syncEngine, not those of an earlier service instance.
            runner = {
                targets.sync()
                // 실패 건이 없으면 성공으로 본다.
                syncEngine.lastFailedCount == 0
            }
            return sharedJitter(jitterSeed)
        }

    /** 지터 시드 — ANDROID_ID, 없거나 비어 있으면 임의 UUID. */
    private val jitterSeed: String by lazy {
        val raw =
            try {
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            } catch (_: Throwable) {
                null
            }
        // A null or blank ANDROID_ID, or a throwing lookup, falls back to a random UUID.
        raw?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    }

    override fun onNewToken(token: String) {
        // 새 토큰을 서버에 등록한다.
        scope.launch { FcmTokenRegistrar.register(api, token, "onNewToken") }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"]
        // 수신 기록을 라우팅보다 먼저 — 처리가 실패해도 기록이 남음.
        FcmReceiptLog.record(this, type)
        // Routing runs on the IO scope, so this method returns before the push is handled.
        scope.launch { PushRouter.route(message.data, targets) }
        // 푸시 수신 시 헬스비트를 앞당긴다.
        runCatching { AgentLoopHolder.current?.nudgeHeartbeat("push") }
    }
    companion object {
        @Volatile private var runner: (suspend () -> Boolean)? = null

        /** 서비스 인스턴스가 바뀌어도 JitteredSync 하나를 공유한다. */
        private var shared: JitteredSync? = null

        /**
         * Synchronized so only one JitteredSync is ever created; the seed from the first caller is
         * kept and later seeds are ignored.
         */
        @Synchronized
        private fun sharedJitter(seed: String): JitteredSync =
            shared
                ?: JitteredSync(seed, { delay(it) }, { runner?.invoke() ?: true })
                    .also { shared = it }

    }
}
