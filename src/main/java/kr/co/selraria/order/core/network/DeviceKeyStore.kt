package kr.co.selraria.order.core.network

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the tablet's `tabletKey` + `tabletId` across app restarts.
 */
class DeviceKeyStore(context: Context) {
    /**
     * All four values share this one private preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("selraria_device", Context.MODE_PRIVATE)

    var tabletKey: String?
        get() = prefs.getString("tablet_key", null)
        set(value) {
            // A null value removes the key, so the getter returns null again; apply saves to disk
            // asynchronously, but later reads see the new value at once.
            prefs.edit().putString("tablet_key", value).apply()
        }

    var tabletId: String?
        get() = prefs.getString("tablet_id", null)
        set(value) {
            prefs.edit().putString("tablet_id", value).apply()
        }

    /** KSNET card-terminal id mapped to this tablet. */
    var ksnetTerminalId: String?
        get() = prefs.getString("ksnet_terminal_id", null)
        set(value) {
            prefs.edit().putString("ksnet_terminal_id", value).apply()
        }

    /**
     * Day of the last recorded reboot. Written with [android.content.SharedPreferences.Editor.commit]
     * rather than [android.content.SharedPreferences.Editor.apply], so the value is on disk before
     * the setter returns.
     */
    var lastRebootDay: Int
        get() = prefs.getInt("last_reboot_day", 0)
        set(value) {
            prefs.edit().putInt("last_reboot_day", value).commit()
        }
}
