package kr.co.selraria.order.core.network

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

object ReconnectSignal {
    // Stabilization window before a restored connection is considered "reconnected".
    const val SETTLE_MS = 5_000L

    // Emits once per offline window. Only when connectivity has been OFFLINE and has then
    // stayed continuously ONLINE for [settleMs]; a new connectivity change during the wait
    // cancels the pending emission. The first online emission alone never fires.
    fun restored(online: Flow<Boolean>, settleMs: Long = SETTLE_MS): Flow<Unit> = flow {
        // Local to the flow builder, so each collector tracks its own offline state.
        var sawOffline = false
        emitAll(
            online
                .distinctUntilChanged()
                .transformLatest { isOnline ->
                    if (!isOnline) {
                        sawOffline = true
                        return@transformLatest
                    }
                    if (!sawOffline) return@transformLatest
                    // A new value cancels this wait; sawOffline stays true, so the next online
                    // value waits the full settleMs again.
                    delay(settleMs)
                    sawOffline = false
                    emit(Unit)
                },
        )
    }
}
