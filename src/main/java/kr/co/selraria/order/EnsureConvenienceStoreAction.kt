/*
 * Suspending wrapper that forwards to the admin view model's ensureConvenienceStore.
 */
package kr.co.selraria.order

import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel

internal suspend fun ensureConvenienceStoreAction(adminVm: KioskAdminViewModel) {
    adminVm.ensureConvenienceStore()
}
