package kr.co.selraria.order

import kr.co.selraria.order.feature.payment.CheckoutViewModel

/** 커틀러리 대상 식품 매장 id 세트를 [CheckoutViewModel] 에 주입. */
fun setCutleryFoodStoreIds(checkoutVm: CheckoutViewModel, cutleryFoodIds: Set<String>) {
    // Hands the set over unchanged; nothing here filters or copies it.
    checkoutVm.cutlery.setFoodStoreIds(cutleryFoodIds)
}
