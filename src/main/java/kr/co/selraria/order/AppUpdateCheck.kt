package kr.co.selraria.order

import android.content.Intent
import android.net.Uri
import kr.co.selraria.order.feature.agent.LatestRelease
import kr.co.selraria.order.feature.agent.SilentAppUpdater
import kr.co.selraria.order.feature.payment.KscatGate

/**
 * 최신 릴리스를 조회해 무인 설치가 가능하면 다운로드 후 조용히 설치하고,
 * 불가능하면 APK URL 을 VIEW 인텐트로 연다.
 *
 * 릴리스 조회 실패나 APK URL 누락은 IllegalStateException 으로 알린다.
 */
internal class AppUpdateCheck(
    private val vm: RoomOrderViewModel,
    private val activity: MainActivity,
) {
    suspend fun check(): Boolean {
        val element = try {
            vm.api.latestAppRelease()
        } catch (e: Exception) {
            // Any lookup failure becomes one exception type, with the package name in the message.
            throw IllegalStateException("release_lookup_failed(${activity.packageName}): ${e.message}")
        }
        val release = LatestRelease.parse(element)
        // "?" only labels the error below when no release or version name is parsed.
        val targetVersion = release?.versionName ?: "?"
        val apkUrl = release?.apkUrl
            ?: throw IllegalStateException("release_has_no_apk_url(version=$targetVersion)")
        val silent = SilentAppUpdater(activity)
        return if (silent.canInstallUnattended()) {
            // KscatGate.inFlight goes in as a lambda, so the updater reads it when it asks rather
            // than once here.
            silent.downloadAndInstall(apkUrl) { KscatGate.inFlight }
        } else {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Opening the view intent counts as success, since the install itself is not confirmed
            // here.
            true
        }
    }
}
