package kr.co.selraria.order.core.network

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kr.co.selraria.order.core.fcm.FcmTokenRegistrar

/**
 * 기기의 현재 FCM 토큰을 서버 등록과 맞춘다.
 *
 * onNewToken 은 토큰이 바뀔 때만 불리므로, 그때 등록이 실패했거나 기기 키가 바뀐 뒤라면 서버가
 * 이 기기의 토큰을 모른다. 화면 시작마다 현재 토큰을 한 번 다시 등록해 이를 메운다.
 * 작업은 [scope] 안에서 돌며, 실패는 [FcmTokenRegistrar.status] 와 로그로만 남는다.
 */
object DevicePushSync {
    /**
     * This object is not injected, so it pulls KioskApi from the singleton component through a
     * Hilt entry point.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun kioskApi(): KioskApi
    }

    fun reconcile(scope: CoroutineScope): Job = scope.launch {
        // Firebase 가 초기화되지 않았으면 토큰도 없다.
        val app = runCatching { FirebaseApp.getInstance() }.getOrElse {
            FcmTokenRegistrar.markUnavailable("Firebase 사용 불가")
            return@launch
        }
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrElse {
            FcmTokenRegistrar.markUnavailable("토큰 조회 실패: ${it.message ?: it.javaClass.simpleName}")
            return@launch
        }
        // No Context is passed in, so the Firebase app's application context is used to reach the
        // Hilt graph.
        val api = EntryPointAccessors.fromApplication(app.applicationContext, Deps::class.java).kioskApi()
        FcmTokenRegistrar.register(api, token, "reconcile")
    }
}
