package kr.co.selraria.order.feature.idlead

import java.io.IOException

/** 비-2xx HTTP 응답. 상태코드를 싣는다. */
class AdHttpException(val code: Int) : IOException("HTTP $code")
