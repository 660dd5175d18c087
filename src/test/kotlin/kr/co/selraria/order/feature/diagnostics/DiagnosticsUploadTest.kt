/*
 * Runs the app, drops and restores the network and blocks the main thread. It then polls the fake
 * server until the hang's end has been uploaded. Finally it checks that no uploaded id is left in
 * the diagnostic_event table, read straight from the app's SQLite file.
 */
package kr.co.selraria.order.feature.diagnostics

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Assert.assertTrue
import org.junit.Test

/** One app test per class: NetworkMonitor and HangWatch bind to the first app of the JVM. */
class DiagnosticsUploadTest : KioskAppTest() {
    /**
     * Opens the database read-only and collects every queued id.
     */
    private fun queuedIds(): Set<String> =
        SQLiteDatabase.openDatabase(host.app.getDatabasePath("selraria-order.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT id FROM diagnostic_event", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
        }

    @Test fun aLostNetworkAndAFrozenMainThreadAreUploadedThenDroppedFromTheQueue() {
        host.launch()
        host.tap("나중에 하기")
        host.setOnline(false)
        host.idle(1)
        host.setOnline(true)
        host.idle(2)

        // The main thread answers no message while 8 s of device time pass.
        Thread.sleep(1_500)
        SystemClock.sleep(8_000)
        Thread.sleep(2_500)
        host.idle(1)
        var sent = emptyList<String>()
        // Polls for up to 30 idle steps and stops once app_hang:end has been uploaded.
        for (i in 1..30) {
            host.idle(1)
            sent = server.dump("diagnostics").map { it.toString() }
            if (sent.any { "app_hang:end" in it }) break
        }
        assertTrue(sent.toString(), sent.any { "\"network_lost\"" in it })
        assertTrue(sent.any { "\"network_restored\"" in it })
        assertTrue(sent.any { "app_hang:main_blocked" in it && "blocked=" in it })
        assertTrue(sent.any { "app_hang:end" in it })
        // Cuts each id out of the event's JSON text, after the "id" key.
        val ids = server.dump("diagnostics").map { it.toString().substringAfter("\"id\":\"").substringBefore('"') }
        assertTrue(queuedIds().intersect(ids.toSet()).isEmpty())
    }
}
