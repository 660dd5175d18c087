/*
 * Three outcomes of sending a diagnostic batch: sent, rejected or failed.
 */
package kr.co.selraria.order.feature.diagnostics

enum class DiagnosticSendResult { SENT, REJECTED, FAILED }
