/*
 * Pairs an optional integer status with an optional string code.
 */
package kr.co.selraria.order.feature.payment

internal data class SubmitFailure(val status: Int?, val code: String?)
