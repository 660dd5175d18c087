/*
 * Persists a single UpdateAttemptState via a load and save pair.
 */
package kr.co.selraria.order.feature.agent

/** UpdateAttemptState 읽기/쓰기. */
interface UpdateAttemptStore {
    fun load(): UpdateAttemptState
    fun save(state: UpdateAttemptState)
}
