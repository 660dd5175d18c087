package kr.co.selraria.order.feature.agent

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 최신 앱 릴리스(`GET v1/kiosk/appRelease/latest`) 응답.
 *
 *  - versionName / versionCode: 최신 버전
 *  - minSupportedVersionCode: 이 코드 미만의 설치본은 강제 업데이트 대상
 *  - isForced: 긴급 강제 릴리스
 *  - apkUrl: 내려받을 APK 주소
 */
data class LatestRelease(
    val versionName: String?,
    val versionCode: Int?,
    val minSupportedVersionCode: Int?,
    val isForced: Boolean,
    val apkUrl: String?,
) {
    /** 설치 버전 [code]가 최소 지원 버전보다 낮은가. 둘 중 하나라도 모르면 false. */
    fun isBelowMinimum(code: Int?): Boolean {
        // With no minimum known, nothing counts as below it.
        val min = minSupportedVersionCode ?: return false
        // An unknown installed code is never treated as below the minimum.
        return code != null && code < min
    }

    companion object {
        /**
         * 응답 본문을 읽는다. 본문이 `data`/`release`로 감싸져 있어도 읽는다.
         * 객체가 아니거나 버전명도 APK 주소도 없으면(릴리스 없음) null.
         */
        fun parse(element: JsonElement): LatestRelease? {
            val root = element as? JsonObject ?: return null
            // `data` is preferred over `release`, and the root is used if neither is an object.
            // Example: {"release":{"versionName":"1.2"}} reads 1.2.
            val obj = (root["data"] as? JsonObject) ?: (root["release"] as? JsonObject) ?: root
            val versionName = obj.string("versionName")
            val apkUrl = obj.string("apkUrl")
            // A versionCode on its own is not enough to count as a release.
            if (versionName == null && apkUrl == null) return null
            return LatestRelease(
                versionName = versionName,
                versionCode = obj.int("versionCode"),
                minSupportedVersionCode = obj.int("minSupportedVersionCode"),
                isForced = (obj["isForced"] as? JsonPrimitive)?.booleanOrNull ?: false,
                apkUrl = apkUrl,
            )
        }

        /**
         * Only JSON strings count; a number under the key gives null. Blank text also gives null,
         * so it cannot pass the check in parse.
         */
        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotBlank() }

        /**
         * A fraction, or a value out of Int range, gives null.
         */
        private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    }
}
