package kr.co.selraria.order.core.network

import kotlinx.serialization.Serializable

/** 장바구니 확인·주문 요청에 싣는 선택 옵션 한 건. */
@Serializable
data class SelectedOptionInput(
    val optionGroupId: String,
    val optionId: String,
    val price: Long,
)
