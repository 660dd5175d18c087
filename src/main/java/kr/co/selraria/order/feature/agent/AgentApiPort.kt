package kr.co.selraria.order.feature.agent

/**
 * [AgentLoop]가 서버와 주고받는 창구. 구현은 [RetrofitAgentApi].
 */
interface AgentApiPort {
    /** 기기 상태 송신. */
    suspend fun heartbeat(health: DeviceHealth)

    /** 기기 상태 송신 후 응답의 대기 명령 hint([HeartbeatHint])를 돌려준다. 모르면 null. */
    suspend fun heartbeatWithHint(health: DeviceHealth): Int?

    /** 대기 중인 원격 명령. */
    suspend fun pendingCommands(): List<AgentCommand>

    /** 명령 결과 보고. resultMessage는 없으면 null. */
    suspend fun ack(commandId: String, status: String, resultMessage: String?)
}
