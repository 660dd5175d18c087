/*
 * Keeps at most one reboot marker as three keys in a private preferences file; it reads the marker
 * back only when the command id is present, and writes or clears the keys synchronously.
 */
package kr.co.selraria.order.feature.agent

import android.content.Context
import android.content.SharedPreferences

/**
 * 재부팅 재시작 마커 영속([RebootPolicy]용).
 *
 * SharedPreferences에 저장하므로 프로세스 종료와 재부팅 뒤에도 남는다.
 *
 * 편집은 commit() 동기로 쓴다.
 */
class PrefsRebootMarkerStore(context: Context) : RebootMarkerStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("selraria_remote_reboot", Context.MODE_PRIVATE)

    override fun load(): RebootPolicy.Marker? {
        // With no command id there is no marker, so the two time keys are never returned on their
        // own; if absent, they read as 0.
        val id = prefs.getString(K_ID, null) ?: return null
        return RebootPolicy.Marker(
            commandId = id,
            bootWallMs = prefs.getLong(K_BOOT, 0L),
            atMs = prefs.getLong(K_AT, 0L),
        )
    }

    override fun save(marker: RebootPolicy.Marker) {
        prefs.edit()
            .putString(K_ID, marker.commandId)
            .putLong(K_BOOT, marker.bootWallMs)
            .putLong(K_AT, marker.atMs)
            .commit()
    }

    override fun clear() {
        // This wipes the whole preferences file, not just these three keys.
        prefs.edit().clear().commit()
    }

    private companion object {
        const val K_ID = "command_id"
        const val K_BOOT = "boot_wall_ms"
        const val K_AT = "at_ms"
    }
}
