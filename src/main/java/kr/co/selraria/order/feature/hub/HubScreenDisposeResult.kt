/*
 * When its effect leaves composition, marks the hub window closed.
 */
package kr.co.selraria.order.feature.hub

import androidx.compose.runtime.DisposableEffectResult

class HubScreenDisposeResult : DisposableEffectResult {
    override fun dispose() {
        markHubWindowClosed()
    }
}
