/*
 * Implements AgentApiPort on top of KioskApi by converting agent-side types to and from the
 * network request and response types. heartbeatWithHint and ack read the tablet id from the
 * injected provider on every call, and do nothing when it is null, so calls made before the id is
 * known are dropped rather than failing. pendingCommands sends no tablet id. The heartbeat
 * response is reduced to an optional Int through HeartbeatHint.
 */
package kr.co.selraria.order.feature.agent

import android.util.Log
import kr.co.selraria.order.core.network.CommandAckRequest
import kr.co.selraria.order.core.network.HeartbeatRequest
import kr.co.selraria.order.core.network.KioskApi

class RetrofitAgentApi(
    private val api: KioskApi,
    private val tabletIdProvider: () -> String?
) : AgentApiPort {
    /**
     * Sends the same report as heartbeatWithHint and discards the returned hint.
     */
    override suspend fun heartbeat(health: DeviceHealth) {
        heartbeatWithHint(health)
    }

    override suspend fun heartbeatWithHint(health: DeviceHealth): Int? {
        val tabletId = tabletIdProvider() ?: run {
            Log.w("AgentApi", "heartbeat 건너뜀 — tabletId 미확보(세션 로드 전)")
            return null
        }
        // Copies DeviceHealth field by field, and only ipAddress is renamed, to currentIpAddress.
        // Exceptions from this call are not caught here, so they reach the caller.
        val response = api.heartbeat(
            tabletId,
            HeartbeatRequest(
                batteryLevel = health.batteryLevel,
                isCharging = health.isCharging,
                appVersion = health.appVersion,
                screenOn = health.screenOn,
                readerConnected = health.readerConnected,
                networkType = health.networkType,
                accessibilityEnabled = health.accessibilityEnabled,
                lockTaskState = health.lockTaskState,
                manufacturer = health.manufacturer,
                model = health.model,
                androidVersion = health.androidVersion,
                currentIpAddress = health.ipAddress,
                wifiSignalStrength = health.wifiSignalStrength,
                wifiSignalMeasuredAt = health.wifiSignalMeasuredAt,
                lastPushReceivedAt = health.lastPushReceivedAt,
                lastPushType = health.lastPushType,
                pendingOrderCount = health.pendingOrderCount,
                strandedOrderCount = health.strandedOrderCount,
                pendingCancelCount = health.pendingCancelCount,
                strandedCancelCount = health.strandedCancelCount,
            ),
        )
        return HeartbeatHint.pendingCommands(response)
    }

    /**
     * Converts each server command into an AgentCommand, with its raw parameters passed through
     * commandParamsOf. An empty server list gives an empty result.
     */
    override suspend fun pendingCommands(): List<AgentCommand> =
        api.pendingCommands().map {
            AgentCommand(
                id = it.id,
                commandType = it.commandType,
                params = commandParamsOf(it.commandParams),
            )
        }

    override suspend fun ack(commandId: String, status: String, resultMessage: String?) {
        // With no tablet id, the ack is dropped without logging, unlike heartbeat.
        val tabletId = tabletIdProvider() ?: return
        api.ackCommand(tabletId, commandId, CommandAckRequest(status, resultMessage))
    }
}
