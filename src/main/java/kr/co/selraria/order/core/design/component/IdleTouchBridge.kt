package kr.co.selraria.order.core.design.component

/**
 * Non-Compose holder for a touch callback, so code outside Compose can be notified of touches.
 */
object IdleTouchBridge {
    /**
     * Volatile so a replaced callback is visible across threads. It defaults to a no-op.
     */
    @Volatile var onTouch: () -> Unit = {}
}
