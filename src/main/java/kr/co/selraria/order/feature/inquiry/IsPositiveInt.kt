package kr.co.selraria.order.feature.inquiry

/** True for an int in 1 until Int.MAX_VALUE: rejects 0, negatives and Int.MAX_VALUE. */
internal fun isPositiveInt(id: Int): Boolean = id in 1 until (Int.MAX_VALUE)
