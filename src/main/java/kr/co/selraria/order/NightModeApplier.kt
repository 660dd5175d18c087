package kr.co.selraria.order

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 야간 모드 적용 시퀀스 — **IO 스레드** ([withContext(Dispatchers.IO)]) 에서 [NightModeApplyBlock] 을 실행한다.
 */
internal class NightModeApplier(
    private val isDark: Boolean,
    private val activity: MainActivity,
) {
    /**
     * Runs the sync on the IO dispatcher; the caller suspends until it finishes.
     */
    suspend fun applyNightMode() = withContext(Dispatchers.IO) {
        NightModeApplyBlock(isDark, activity).sync()
    }
}
