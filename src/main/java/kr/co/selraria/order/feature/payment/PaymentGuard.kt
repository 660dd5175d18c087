package kr.co.selraria.order.feature.payment

/** Result of the pre-charge guard. */
sealed interface PaymentGuard {
    /** Nothing blocks a new charge. */
    data object Clear : PaymentGuard

    /** A prior charge attempt is unconfirmed. */
    data object Unconfirmed : PaymentGuard

    /** A prior attempt already has a server order. */
    data class AlreadyOrdered(val order: ServerOrderRef?) : PaymentGuard
}
