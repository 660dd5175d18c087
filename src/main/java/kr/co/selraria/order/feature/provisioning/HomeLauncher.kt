package kr.co.selraria.order.feature.provisioning

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

/**
 * 이 앱을 기본 홈 런처로 쓰는 데 필요한 조작.
 *
 * 여기서는 기본 홈이 누구인지 읽고, 사람 손으로 바꾸게 하는 화면이나 다른 런처를 여는 일만 한다.
 */
object HomeLauncher {

    private const val TAG = "HomeLauncher"

    /**
     * 이 앱이 기본 홈 런처인지 — 시스템이 HOME 인텐트를 넘길 기본 처리기가 **이 앱 본인**인지.
     *
     * - 해석에 실패하거나 처리기가 없으면(null) 미등록으로 본다.
     * - 패키지명 패턴(`*FallbackHome`)은 거르지 않는다 — 보는 것은 **자기 것인가**뿐이다.
     */
    fun isDefault(context: Context): Boolean {
        val resolved = runCatching {
            context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        }.getOrNull()
        // With several launchers and no default chosen, the match is the platform chooser rather
        // than this app, so this stays false until a default is picked.
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /**
     * 기본 홈 앱 설정 화면을 연다. 두 단계 폴백:
     *   1) [Settings.ACTION_HOME_SETTINGS] — 기본 홈 앱 설정 화면.
     *   2) 실패 시 [Settings.ACTION_SETTINGS](설정 최상위).
     * 둘 다 실패하면 로그만 남긴다.
     */
    fun openSettings(context: Context) {
        val homeList = runCatching {
            // NEW_TASK is required because context may not be an Activity, and starting an
            // activity from a non-Activity context without it throws.
            context.startActivity(
                Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Stop here so the top-level settings open only as a fallback.
        if (homeList.isSuccess) return

        Log.w(TAG, "기본 홈 앱 설정 화면을 열지 못했다 — 설정 최상위로 보낸다", homeList.exceptionOrNull())
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            Log.w(TAG, "설정 화면도 열지 못했다", it)
        }
    }

    /**
     * 다른 런처를 **바탕화면으로 직접** 띄운다.
     *
     * HOME 처리기 목록에서 이 앱 자신, 플랫폼("android") 해석기, `*FallbackHome`을 빼고
     * 남은 런처 중 시스템 탑재 쪽을 먼저 고른다. 없으면 첫 후보를 쓴다.
     *
     * @return 띄웠으면 true — 후보가 없거나 실행이 막히면 false.
     */
    fun openOtherLauncher(context: Context): Boolean {
        val homes = runCatching {
            // Flags 0 lists every HOME handler, not only the current default.
            context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                0,
            )
        }.getOrNull().orEmpty()
            .filter { it.activityInfo.packageName != context.packageName }
            // "android" = 런처가 아니라 플랫폼 자체의 해석기.
            .filter { it.activityInfo.packageName != "android" }
            .filter { !it.activityInfo.name.endsWith("FallbackHome") }
        // System launchers win; otherwise the first remaining entry in the query's order is used.
        val target = homes.firstOrNull { (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
            ?: homes.firstOrNull()
        if (target == null) {
            Log.w(TAG, "바탕화면으로 쓸 다른 런처가 없다")
            return false
        }

        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .setClassName(target.activityInfo.packageName, target.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // True means only that startActivity did not throw, not that the launcher is now
            // showing.
            true
        }.onFailure {
            Log.w(TAG, "바탕화면을 열지 못했다", it)
        }.getOrDefault(false)
    }
}
