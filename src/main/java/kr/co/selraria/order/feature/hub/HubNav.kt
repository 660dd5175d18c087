package kr.co.selraria.order.feature.hub

import androidx.navigation.NavController

/**
 * 진입로 자체 치유(Entry-self-healing).
 *
 * 그래프는 살아 있는데 현 엔트리가 사라진 transient 붕괴를 감지해 hub 로 복구한다.
 *
 * **[BackStack] 추상화** — 테스트 가능한 결정 경로를 위해 NavController 를 **직접 받지 않는다**.
 * 실제 진입로는 [stackOf] 어댑터로 NavController 를 감싸 같은 결정 경로를 탄다.
 */
object HubNav {

    /** 그래프는 준비됐는데 현 엔트리가 없을 때만 true. */
    fun needsRecovery(
        hasCurrent: Boolean,
        graphReady: Boolean,
    ): Boolean = graphReady && !hasCurrent

    /** 시스템 뒤로가기에서 뒤에 화면이 있을 때만 일반 뒤로(pop)에 맡긴다. */
    fun shouldPopOnBack(hasPrevious: Boolean): Boolean = hasPrevious

    /** 가로채진 시스템 뒤로가기의 결과(로깅용). */
    enum class BackResult { POPPED, SWALLOWED, RECOVERED }

    /** 엔트리의 닫기 의도가 어떻게 풀렸나(로깅용). */
    enum class SelfCloseResult { IGNORED, POPPED, WENT_HUB }

    /**
     * nav 파사드 최소 표면. NavController 내부 타입(백스택 엔트리/라우트)을 안 드러내고 우리 프리미티브만
     * 노출 → 테스트 용이.
     */
    interface BackStack {
        val currentRoute: String?

        /** 현엔트리 유무. 그래프가 살아있는 채 `false` 면 → [needsRecovery]. */
        val hasCurrent: Boolean
        val hasPrevious: Boolean

        /** NavHost 그래프가 준비됐는지. */
        val graphReady: Boolean

        /** 뒤의 엔트리로 복귀(pop). 성공 여부를 돌려준다. */
        fun pop(): Boolean

        /** 그래프 루트까지 비우고 hub 엔트리로 다시 시작. */
        fun rebuildHub()
    }

    /** 복구 시 돌아갈 허브 라우트. */
    const val HUB = "hub"

    /**
     * 현 [NavController] 를 파사드로 감싼다. 관측값은 모두 `runCatching` 으로 감싸 실패 시 기본값을 돌려준다.
     */
    fun stackOf(nav: NavController): BackStack = object : BackStack {
        override val currentRoute: String?
            get() = runCatching { nav.currentDestination?.route }.getOrNull()
        override val hasCurrent: Boolean
            get() = runCatching { nav.currentDestination != null }.getOrDefault(true)
        override val hasPrevious: Boolean
            get() = runCatching { nav.previousBackStackEntry != null }.getOrDefault(false)
        override val graphReady: Boolean
            get() = runCatching { nav.graph; true }.getOrDefault(false)
        // pop and rebuildHub are not wrapped here. Callers wrap them in runCatching.
        override fun pop(): Boolean = nav.popBackStack()
        // 그래프 루트까지 pop 하고 launchSingleTop 으로 hub 에 복귀.
        override fun rebuildHub() { nav.navigate(HUB) { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true } }
    }

    // ── 실제 진입로(전부 위 stackOf 경유 → 가드 일원화) ──

    /**
     * 붕괴 상태면 hub 를 재구성하고 [onRecover] 로 사유·현재 라우트·재구성 실패 내역을 알린다.
     * 복구를 시도했으면 true.
     */
    fun ensureHub(stack: BackStack, why: String, onRecover: (String) -> Unit = {}): Boolean {
        // A failure while checking counts as no recovery needed.
        if (!runCatching { needsRecovery(stack.hasCurrent, stack.graphReady) }.getOrDefault(false)) return false
        // A rebuild failure is captured rather than thrown. The method still returns true and
        // appends the failure, e.g. "why=back_on_empty now=hub rebuild_failed=...".
        val rebuild = runCatching { stack.rebuildHub() }
        val now = runCatching { stack.currentRoute }.getOrNull()
        // Exceptions from onRecover are swallowed so reporting cannot break navigation.
        runCatching {
            val failure = rebuild.exceptionOrNull()
                ?.let { " rebuild_failed=${it.javaClass.simpleName}:${it.message}" } ?: ""
            onRecover("why=$why now=$now$failure")
        }
        return true
    }

    /**
     * closeSelf(엔트리 닫기). 닫으려는 엔트리가 **여전히 현재 위**일 때만 처리.
     *  - 뒤가 있으면 pop 하고, pop 이 스택을 비웠으면 복구.
     *  - 뒤가 없으면 hub 로 재구성.
     */
    fun closeSelf(stack: BackStack, isSelfCurrent: Boolean, onRecover: (String) -> Unit = {}): SelfCloseResult {
        if (!isSelfCurrent) return SelfCloseResult.IGNORED
        return if (runCatching { stack.hasPrevious }.getOrDefault(false)) {
            // The pop result is ignored. The ensureHub call below rebuilds the hub only if the pop
            // left no current entry.
            runCatching { stack.pop() }
            ensureHub(stack, "close_self_emptied", onRecover) // pop이 붕괴시킨 경우만 정정
            SelfCloseResult.POPPED
        } else {
            // Rebuild failure is ignored and still reported as WENT_HUB.
            runCatching { stack.rebuildHub() }
            SelfCloseResult.WENT_HUB
        }
    }

    /** 시스템 뒤로가기(허브 BackHandler 의 onBack). 빈 스택 교정 → 그 다음 일반 뒤로. */
    fun onSystemBack(stack: BackStack, onRecover: (String) -> Unit = {}): BackResult {
        // Recovery comes first, so back on a collapsed stack rebuilds the hub instead of popping.
        if (ensureHub(stack, "back_on_empty", onRecover)) return BackResult.RECOVERED
        if (!shouldPopOnBack(runCatching { stack.hasPrevious }.getOrDefault(false))) return BackResult.SWALLOWED
        runCatching { stack.pop() }
        return if (ensureHub(stack, "back_pop_emptied", onRecover)) BackResult.RECOVERED else BackResult.POPPED
    }

    // NavController 전용 오버로드 — 내부에서 stackOf 로 위임(동작 동등).
    fun onSystemBack(nav: NavController, onRecover: (String) -> Unit = {}): BackResult = onSystemBack(stackOf(nav), onRecover)
    fun ensureHub(nav: NavController, why: String, onRecover: (String) -> Unit = {}): Boolean = ensureHub(stackOf(nav), why, onRecover)
    fun closeSelf(nav: NavController, entryId: String, onRecover: (String) -> Unit = {}): SelfCloseResult {
        // The entry id is compared against the current back stack entry. If it can't be read, the
        // close is ignored.
        val isSelf = runCatching { nav.currentBackStackEntry?.id == entryId }.getOrDefault(false)
        return closeSelf(stackOf(nav), isSelf, onRecover)
    }
}
