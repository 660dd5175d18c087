package kr.co.selraria.order.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single notification point for device-auth rejection.
 *
 * A plain counter, not a boolean, so observers fire on every event rather than only the first one
 * ever emitted (a boolean left already-`true` by an earlier rejection would never re-trigger its
 * observer).
 */
object DeviceAuth {
    private val _revocations = MutableStateFlow(0)
    val revocations: StateFlow<Int> = _revocations.asStateFlow()

    /**
     * Raising the count always changes the value, and StateFlow ignores equal assignments, so
     * collectors see every rejection.
     */
    fun markRevoked() {
        _revocations.value = _revocations.value + 1
    }
}
