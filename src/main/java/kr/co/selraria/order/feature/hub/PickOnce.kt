/*
 * Lets only the first tryPick call succeed, even across threads.
 */
package kr.co.selraria.order.feature.hub

import java.util.concurrent.atomic.AtomicBoolean

class PickOnce {
    private val done = AtomicBoolean(false)

    fun tryPick(): Boolean = done.compareAndSet(false, true)
}
