package kr.co.selraria.order

import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel

/**
 * 관리자 뷰모델에 편의점 매장이 준비되도록 요청한다.
 */
internal suspend fun `runEnsureConvenienceStore`(adminVm: KioskAdminViewModel) { adminVm.ensureConvenienceStore() }
