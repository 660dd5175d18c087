package kr.co.selraria.order

import kr.co.selraria.order.feature.agent.NightModeSync

/**
 * 야간 모드 적용 블록.
 *
 * - [isDark]: 야간 모드 여부.
 * - [activity]: Application Context 접근을 위한 MainActivity 참조.
 *
 * 나머지 인자는 [NightModeSync.sync] 의 기본값을 쓴다.
 */
internal class NightModeApplyBlock(
    private val isDark: Boolean,
    private val activity: MainActivity,
) {
    fun sync() {
        // Only the application context reaches the ops object, and every other sync argument keeps
        // its default.
        NightModeSync.sync(
            appDark = isDark,
            ops = NightModeSync.AndroidOps(activity.applicationContext),
        )
    }
}
