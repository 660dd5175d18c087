package kr.co.selraria.order.core.design

/** 키오스크 글자 크기 배율의 단일 조정점. */
object KioskTypeScale {
    /** 약 15% 확대. */
    const val FONT_SCALE = 1.15f
}
