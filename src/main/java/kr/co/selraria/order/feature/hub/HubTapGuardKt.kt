/*
 * Feeds the device uptime clock into HubTapGuard, so closing and tap checks use one clock.
 */
@file:JvmName("HubTapGuardKt")

package kr.co.selraria.order.feature.hub

import android.os.SystemClock

internal fun hubTapAllowed(): Boolean = HubTapGuard.allow(SystemClock.uptimeMillis())

internal fun markHubWindowClosed() = HubTapGuard.markClosed(SystemClock.uptimeMillis())
