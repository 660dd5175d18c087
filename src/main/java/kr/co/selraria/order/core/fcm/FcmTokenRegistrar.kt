package kr.co.selraria.order.core.fcm

import android.util.Log
import kr.co.selraria.order.core.network.KioskApi

/**
 * FCM 토큰의 서버 등록(`PATCH v1/kiosk/fcm-token`)과 마지막 결과. [status] 는 설정 화면에 뜬다.
 */
object FcmTokenRegistrar {
    @Volatile
    var status: String = "미시도"
        private set

    /** 토큰을 등록한다. 실패는 로그와 [status] 로만 남기고 false 를 돌려준다. */
    suspend fun register(api: KioskApi, token: String, source: String): Boolean =
        try {
            api.registerFcmToken(mapOf("fcmToken" to token))
            status = "등록됨($source)"
            true
        } catch (e: Throwable) {
            // 실패는 로그만 남긴다.
            Log.w("Fcm", "토큰 등록 실패($source)", e)
            // Falls back to the exception class name when the message is null.
            status = "등록 실패($source): ${e.message ?: e.javaClass.simpleName}"
            false
        }

    /** 등록까지 가지 못한 이유(Firebase 없음, 토큰 조회 실패)를 남긴다. */
    fun markUnavailable(reason: String) {
        status = reason
    }
}
