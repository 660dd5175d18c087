package kr.co.selraria.order.scratch

import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I8ScratchTest : KioskAppTest() {
    @Test fun tryIt() {
        host.launch(); host.idle(4); host.tap("나중에 하기"); host.idle(3)
        println("HUB " + host.texts())
        host.tap("상품 검색"); host.idle(2)
        println("SEARCH " + host.texts())
        host.type("신라면"); host.idle(2)
        println("Q1 " + host.texts())
        host.tap("지우기"); host.idle(1)
        host.type("라면 3개"); host.idle(2)
        println("Q2 " + host.texts())
        host.tap("지우기"); host.idle(1)
        host.type("셀라 뷰티"); host.idle(2)
        println("Q3 " + host.texts())
        host.tap("지우기"); host.idle(1)
        host.type("과자"); host.idle(2)
        println("Q4 " + host.texts())
        host.tap("지우기"); host.idle(1)
        host.type("zzzqqq"); host.idle(2)
        println("Q5 " + host.texts())
    }
}
