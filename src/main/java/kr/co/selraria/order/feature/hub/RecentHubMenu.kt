/*
 * Remembers the last hub tile key in shared preferences and exposes it as flows. lastKey changes
 * on every record. shownKey only catches up on init or onHubEnter, so the featured tile stays put
 * until the hub is entered again.
 */
package kr.co.selraria.order.feature.hub

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object RecentHubMenu {
    private const val PREFS = "selraria_hub_recent"
    private const val KEY = "last_tile_key"

    private val _lastKey = MutableStateFlow<String?>(null)
    val lastKey: StateFlow<String?> = _lastKey

    private val _shownKey = MutableStateFlow<String?>(null)
    val shownKey: StateFlow<String?> = _shownKey

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Later init calls keep the first preferences. Before init, record and reset change memory
        // only.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _lastKey.value = p.getString(KEY, null)
        _shownKey.value = _lastKey.value
    }

    fun onHubEnter(): String? {
        _shownKey.value = _lastKey.value
        return _shownKey.value
    }

    fun record(tileKey: String) {
        // Blank keys are dropped, so they never replace a stored key.
        if (tileKey.isBlank()) return
        _lastKey.value = tileKey
        prefs?.edit()?.putString(KEY, tileKey)?.apply()
    }

    fun reset() {
        _lastKey.value = null
        _shownKey.value = null
        prefs?.edit()?.remove(KEY)?.apply()
    }
}
