/*
 * Fetches the latest app release through the view model's API and parses it, turning any exception
 * from either step into null.
 */
package kr.co.selraria.order

import kotlinx.coroutines.CoroutineScope
import kr.co.selraria.order.feature.agent.LatestRelease

/**
 * 최신 릴리스 조회 유틸 — 실패하면 null.
 */
internal class LatestReleaseLookup(
    private val scope: CoroutineScope,
    private val vm: RoomOrderViewModel,
) {
    suspend fun lookup(): LatestRelease? = runCatching {
        LatestRelease.parse(vm.api.latestAppRelease())
    }.getOrNull()
}
