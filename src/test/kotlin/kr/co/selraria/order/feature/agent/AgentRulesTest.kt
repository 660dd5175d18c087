/*
 * Drives AgentLoop through fake ports for the server, the device and the pending-ack store,
 * covering command pulls, per-command acks, the ack outbox, the update and reboot guards, and
 * reboot markers left across a restart. Api hands out queued commands once, can throw prepared
 * failures from ack, and writes acks into an events list that Device also writes restarts into, so
 * their relative order can be asserted. Store keeps pending acks by command id in insertion order.
 * Clocks and stored reboot days are passed in as lambdas, with kst building epoch millis in the
 * Asia/Seoul zone, so time windows are tested without waiting; the unconfined scope starts
 * launched work at once on the calling thread.
 */
package kr.co.selraria.order.feature.agent

import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.selraria.order.core.cache.PendingAck
import kr.co.selraria.order.feature.diagnostics.DexHealPolicy
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** 에이전트 루프의 규칙: hint 로 가져오기, 명령별 ack, ack 보관·재전송, 업데이트·재부팅 가드. */
class AgentRulesTest {
    private class Api : AgentApiPort {
        /**
         * The hint returned by every heartbeat; the first test shows 0 leads to no command pull
         * and a positive value to one pull.
         */
        var hint: Int? = 0
        var commands = listOf<AgentCommand>()
        var pulls = 0
        val acks = mutableListOf<Triple<String, String, String?>>()
        /**
         * Each ack call takes at most one queued throwable and throws it before recording
         * anything, so one queued failure affects exactly one ack.
         */
        val ackFailures = ArrayDeque<Throwable>()
        val events = mutableListOf<String>()
        override suspend fun heartbeat(health: DeviceHealth) { heartbeatWithHint(health) }
        override suspend fun heartbeatWithHint(health: DeviceHealth): Int? = hint
        /**
         * Commands are handed out once and then cleared, so a second pull in the same test gets
         * nothing unless new ones are set.
         */
        override suspend fun pendingCommands(): List<AgentCommand> { pulls++; return commands.also { commands = emptyList() } }
        override suspend fun ack(commandId: String, status: String, resultMessage: String?) {
            ackFailures.removeFirstOrNull()?.let { throw it }
            acks += Triple(commandId, status, resultMessage)
            events += "ack $commandId"
        }
    }

    private class Device(val api: Api, val rebootable: Boolean = false) : DeviceControlPort {
        var reboots = 0
        override fun batteryLevel(): Int? = 80
        override fun isCharging(): Boolean? = true
        override fun appVersion(): String = "2.3.89"
        override fun appVersionCode(): Int? = 20389
        override fun canReboot(): Boolean = rebootable
        /**
         * Only counts; it reports success without restarting anything, so a test can tick again
         * right after a reboot.
         */
        override fun reboot(): Boolean { reboots++; return true }
        /**
         * Restarts go into the server fake's events list so they can be ordered against acks.
         */
        override fun restartApp(): Boolean { api.events += "restart"; return true }
        override fun clearCache(): Boolean = true
    }

    private class Store : PendingAckStore {
        val rows = linkedMapOf<String, PendingAck>()
        override suspend fun save(row: PendingAck) { rows[row.commandId] = row }
        override suspend fun all(): List<PendingAck> = rows.values.toList()
        override suspend fun delete(commandId: String) { rows.remove(commandId) }
        /**
         * Only an existing row gets its attempts raised; an unknown id is ignored.
         */
        override suspend fun bump(commandId: String) { rows[commandId]?.let { rows[commandId] = it.copy(attempts = it.attempts + 1) } }
    }

    private val scope = CoroutineScope(Dispatchers.Unconfined)

    private fun cmd(id: String, type: String, vararg params: Pair<String, String>) = AgentCommand(id, type, params.toMap())

    /**
     * clear() zeroes every field first, so seconds and millis are 0; kst(11, 10) is 2026-03-10
     * 11:10 in Seoul.
     */
    private fun kst(hour: Int, minute: Int, day: Int = 10): Long = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).apply {
        clear()
        set(2026, Calendar.MARCH, day, hour, minute)
    }.timeInMillis

    @Test fun heartbeatHintDecidesThePullAndEachCommandIsAckedWithItsOutcome() = runBlocking {
        val api = Api()
        val volumes = mutableListOf<Int>()
        val messages = mutableListOf<String>()
        val loop = AgentLoop(scope, api, Device(api), onSetVolume = { volumes += it; true }, onShowMessage = { messages += it; true },
            isPaymentInFlight = { false })

        api.commands = listOf(cmd("c0", "ping"))
        // The hint is 0, so the waiting ping command is never pulled.
        loop.tick()
        assertEquals(0, api.pulls)

        api.hint = 4
        api.commands = listOf(
            cmd("c1", "set_volume", "level" to "40"),
            cmd("c2", "set_volume", "level" to "140"),
            cmd("c3", "show_message", "message" to " "),
            cmd("c4", "show_message", "message" to "점검"),
            cmd("c5", "format_disk"),
        )
        // c2's level 140, c3's blank message and c5's unknown type are each acked failed with
        // unsupported_or_failed and never reach the callbacks; only c1 and c4 do.
        loop.tick()
        assertEquals(1, api.pulls)
        assertEquals(listOf(40), volumes)
        assertEquals(listOf("점검"), messages)
        assertEquals(
            listOf(
                Triple("c1", "completed", null), Triple("c2", "failed", "unsupported_or_failed"),
                Triple("c3", "failed", "unsupported_or_failed"), Triple("c4", "completed", null),
                Triple("c5", "failed", "unsupported_or_failed"),
            ),
            api.acks,
        )
    }

    @Test fun failedAckWaitsInTheOutboxAndGoesOnTheNextTickWhileARefusedOneIsDropped() = runBlocking {
        val api = Api().apply { hint = 1 }
        val store = Store()
        val loop = AgentLoop(scope, api, Device(api), onSetVolume = { true }, ackStore = store, isPaymentInFlight = { false })

        api.commands = listOf(cmd("c1", "set_volume", "level" to "10"))
        // The first ack attempt will throw a network error.
        api.ackFailures += IOException("connection reset")
        loop.tick()
        // The failed ack is kept in the store, recorded as tried once, and nothing reached the
        // server.
        assertEquals(1, store.rows["c1"]?.attempts)
        assertTrue(api.acks.isEmpty())

        api.hint = 0
        // With hint 0 nothing is pulled, yet the tick still sends the stored ack and then deletes
        // it from the store.
        loop.tick()
        assertEquals(listOf(Triple("c1", "completed", null)), api.acks)
        assertTrue(store.rows.isEmpty())

        api.hint = 1
        api.commands = listOf(cmd("c2", "set_volume", "level" to "10"))
        // A 404 on the ack counts as refused: the row is not kept and no retry follows, so acks
        // still holds only c1.
        api.ackFailures += HttpException(Response.error<Unit>(404, "{}".toResponseBody()))
        loop.tick()
        assertTrue(store.rows.isEmpty())
        assertEquals(1, api.acks.size)
    }

    @Test fun reviveIsAckedDoneFirstAndThenCarriedOut() = runBlocking {
        val api = Api().apply { hint = 1 }
        api.commands = listOf(cmd("c1", "revive"))
        AgentLoop(scope, api, Device(api), isPaymentInFlight = { false }).tick()
        // The events show the ack recorded before the restart.
        assertEquals(listOf("ack c1", "restart"), api.events)
        assertEquals("completed", api.acks.single().second)
    }

    @Test fun updateRunsOnlyWhenIdleWithAnEmptyCartNoPaymentAndWithinTheRetryPolicy() = runBlocking {
        val api = Api().apply { hint = 1 }
        var cart = true
        var paying = true
        var installs = 0
        // Version code 20390 is above the device's 20389, so the release counts as newer.
        val release = LatestRelease("2.3.90", 20390, null, false, "http://127.0.0.1/app.apk")
        val loop = AgentLoop(
            scope, api, Device(api), isIdle = { true }, hasCart = { cart }, isPaymentInFlight = { paying },
            canSilentInstall = { true }, fetchLatestRelease = { release }, onUpdateApp = { installs++; false },
            nowMillis = { kst(15, 0) },
        )

        // A payment is in flight and the cart is not empty, so no install starts.
        loop.maybeAutoUpdate()
        assertEquals(0, installs)
        paying = false
        api.commands = listOf(cmd("c1", "update_app"))
        // Payment is clear now but the cart still holds items, so the command is refused without
        // installing.
        loop.processCommands()
        assertEquals(0, installs)
        assertEquals(Triple("c1", "failed", "unsupported_or_failed"), api.acks.last())

        cart = false
        api.commands = listOf(cmd("c2", "update_app"))
        loop.processCommands()
        // The installer runs once; onUpdateApp returns false, so the command is acked failed.
        assertEquals(1, installs)
        assertEquals("failed", api.acks.last().second)
        // 실패 뒤 15분 안의 재시도는 막힌다.
        api.commands = listOf(cmd("c3", "update_app"))
        loop.processCommands()
        assertEquals(1, installs)
        // The clock is fixed at 15:00, so c3 falls within 15 minutes of the failure and is refused
        // with an update_backoff message without installing.
        assertTrue(api.acks.last().third!!.startsWith("update_backoff"))
    }

    @Test fun dailyRebootOnlyInTheKstWindowWhenIdleWithAnEmptyCartOncePerDay() = runBlocking {
        val api = Api()
        val device = Device(api, rebootable = true)
        var now = kst(10, 59)
        var cart = false
        var saved: Int? = null
        val loop = AgentLoop(scope, api, device, isIdle = { true }, hasCart = { cart }, nowMillis = { now },
            loadLastRebootDay = { saved }, saveLastRebootDay = { saved = it }, isPaymentInFlight = { false })

        // 10:59 is before the reboot window opens.
        loop.tick()
        assertEquals(0, device.reboots)
        now = kst(11, 10)
        cart = true
        // 11:10 is inside the window, but a non-empty cart blocks the reboot.
        loop.tick()
        assertEquals(0, device.reboots)
        cart = false
        // Two ticks in the window give one reboot: the saved day stops the second.
        loop.tick()
        loop.tick()
        assertEquals(1, device.reboots)
        // The reboot day is saved as a yyyyMMdd number, 20260310 here.
        assertEquals(20260310, saved)
        // On the next day, 11:05 is in the window and the saved day no longer matches, so it
        // reboots again.
        now = kst(11, 5, day = 11)
        loop.tick()
        assertEquals(2, device.reboots)
    }

    @Test fun rebootMarkerLeftBehindIsJudgedByTheBootTimeAfterRestart() = runBlocking {
        val api = Api()
        val markers = InMemoryRebootMarkerStore()
        var now = 1_000_000L
        val loop = AgentLoop(scope, api, Device(api), rebootMarkers = markers, bootWallMillis = { 500_000L },
            nowMillis = { now }, isPaymentInFlight = { false })

        // The marker holds boot time 500_000, the same as bootWallMillis, meaning the device has
        // not rebooted since it was saved.
        markers.save(RebootPolicy.Marker("r1", 500_000L, now))
        // Before WAIT_MS has passed the marker is left alone and nothing is acked.
        loop.flushAcks()
        assertTrue(api.acks.isEmpty())
        now += RebootPolicy.WAIT_MS
        loop.flushAcks()
        // Once WAIT_MS has passed with the boot time unchanged, the command is acked failed.
        assertEquals(Triple("r1", "failed", "reboot_failed: 재부팅 안 됨(부팅 시각 그대로)"), api.acks.single())

        // This marker's boot time 100_000 differs from the current 500_000, so the reboot took
        // place and the command is acked completed.
        markers.save(RebootPolicy.Marker("r2", 100_000L, now))
        loop.flushAcks()
        assertEquals("completed", api.acks.last().second)
    }

    @Test fun selfHealOnlyReportsWhileSelfReinstallIsOff() {
        // SelrariaOrderApp 은 자기 재설치 꺼짐(false)으로 묻는다.
        assertEquals(DexHealPolicy.StartMode.REPORT_ONLY, DexHealPolicy.startMode(false, true, true))
        // With the same other two arguments, only a true first argument yields HEAL.
        assertEquals(DexHealPolicy.StartMode.HEAL, DexHealPolicy.startMode(true, true, true))
    }
}
