/*
 * Declares five tone values: Neutral, Brand, Success, Warning and Info.
 */
package kr.co.selraria.order.core.design.component

enum class BadgeTone { Neutral, Brand, Success, Warning, Info }
