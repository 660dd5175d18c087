package kr.co.selraria.order

import kotlin.reflect.KFunction2

/**
 * 주어진 뷰모델에 묶인 `changeCartLineQuantity` 멤버 참조.
 */
internal fun changeCartLineQuantityRef(vm: RoomOrderViewModel): KFunction2<String, Int, Unit> = vm::changeCartLineQuantity
