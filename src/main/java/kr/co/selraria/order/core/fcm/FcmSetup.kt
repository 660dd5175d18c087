package kr.co.selraria.order.core.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * google-services.json 없이 앱이 가진 설정값으로 Firebase 를 직접 초기화한다.
 * 결과는 로그에 남길 짧은 문구로 돌려주며, 실패해도 예외를 던지지 않는다.
 */
object FcmSetup {
    const val PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    private const val APPLICATION_ID = "YOUR_FIREBASE_APPLICATION_ID"
    private const val API_KEY = "YOUR_FIREBASE_API_KEY"
    private const val SENDER_ID = "YOUR_FIREBASE_SENDER_ID"

    /**
     * Always returns a status string. Any exception, including bad option values, becomes "실패:
     * message", or the class name when there is no message.
     */
    fun initialize(context: Context): String = runCatching {
        // 이미 기본 앱이 있으면 다시 만들지 않는다.
        if (FirebaseApp.getApps(context).isNotEmpty()) return@runCatching "이미 초기화됨"
        val options = FirebaseOptions.Builder()
            .setProjectId(PROJECT_ID)
            .setApplicationId(APPLICATION_ID)
            .setApiKey(API_KEY)
            .setGcmSenderId(SENDER_ID)
            .build()
        // Without a name this creates the default app, which FirebaseApp.getInstance() and
        // FirebaseMessaging use.
        FirebaseApp.initializeApp(context, options)
        "초기화됨"
    }.getOrElse { "실패: ${it.message ?: it.javaClass.simpleName}" }
}
