/*
 * Holds one process-wide AgentLoop reference, null until something assigns it.
 */
package kr.co.selraria.order.feature.agent

object AgentLoopHolder {
    /**
     * Volatile makes an assignment on one thread visible to readers on other threads.
     */
    @Volatile
    var current: AgentLoop? = null
}
