package kr.co.selraria.order.core.design

import androidx.compose.ui.unit.dp

object Sizes {
    /**
     * Shared dp constants; changing a value here changes every screen that reads it.
     */
    val touchTarget = 56.dp
    val hubTileMinHeight = 220.dp

    /** 메뉴 썸네일 이미지 */
    val menuThumb = 96.dp

    /** 상품 상세(PDP) 메인 이미지 */
    val pdpImage = 320.dp

    /** 상품 이미지 */
    val productImage = 120.dp

    /** 칩 높이 */
    val chipHeight = 44.dp

    /** 브랜드 히어로 블록 높이 */
    val brandHeroHeight = 140.dp

    /** 뒤로 가기 버튼 폭 */
    val backButtonWidth = 140.dp

    /** 카테고리 레일 폭 */
    val categoryRailWidth = 200.dp

    /** 장바구니 레일 폭 */
    val cartRailWidth = 320.dp
}
