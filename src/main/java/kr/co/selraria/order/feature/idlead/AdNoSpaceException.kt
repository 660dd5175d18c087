package kr.co.selraria.order.feature.idlead

import java.io.IOException

/** 디스크 부족. */
class AdNoSpaceException : IOException("저장공간 부족")
