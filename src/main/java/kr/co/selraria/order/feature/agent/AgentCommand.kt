/*
 * Carries one command: an id, a type name and string parameters, empty by default.
 */
package kr.co.selraria.order.feature.agent

data class AgentCommand(
    val id: String,
    val commandType: String,
    val params: Map<String, String> = emptyMap(),
)
