/*
 * Builds the app-wide ad media store for Hilt. It clears an old cache folder in the background,
 * reads the app version for the user agent, and makes an HTTP client with fixed timeouts. It then
 * starts the store on an IO scope that is never cancelled here.
 */
package kr.co.selraria.order.feature.idlead

import android.content.Context
import android.util.Log
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 광고 미디어 로컬 스토어 와이어링. [AdMediaStore]를 @Provides 로 조립한다.
 */
@Module
@InstallIn(SingletonComponent::class)
object AdMediaModule {

    @Provides
    @Singleton
    fun adMediaStore(@ApplicationContext context: Context): AdMediaStore {
        val appContext = context.applicationContext
        // With SupervisorJob, a failed child such as the cleanup does not cancel the store's other
        // work on this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // 이전 캐시 디렉터리(ad_video)를 정리한다. fire-and-forget.
        scope.launch { runCatching { File(appContext.cacheDir, "ad_video").deleteRecursively() } }

        // The version falls back to "?" when the lookup throws or gives a null version name.
        val versionName = runCatching {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "?"

        val http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val fetcher = OkHttpAdFetcher(http, userAgent = "SelrariaKiosk-AdMedia/$versionName")

        return AdMediaStore(
            dir = File(appContext.filesDir, "ad_media"),
            fetcher = fetcher,
            log = { Log.w("NuruAdMedia", it) },
        ).also { it.start(scope) }
    }
}
