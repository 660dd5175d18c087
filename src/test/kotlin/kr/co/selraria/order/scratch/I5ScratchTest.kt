package kr.co.selraria.order.scratch

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I5ScratchTest : KioskAppTest() {
    @Test fun walk() {
        for (id in listOf("store-bibim", "store-pocha", "store-beauty", "store-shop"))
            server.upsert("stores", """{"id":"$id","weeklyHours":null}""")
        server.upsert("products", """{"id":"p-adult","storeId":"store-cvs","nameI18n":{"ko":"성인용 상품","en":"Adult item"},"sellPrice":5000,"categoryL1Id":"cat-cvs","salesType":["delivery"],"taxType":"taxable","displayOrder":9,"status":"active","stock":3,"adultOnly":true}""")
        host.launch()
        host.idle(3)
        runCatching { host.tap("나중에 하기") }
        host.idle(2)
        host.tap("웰니스"); host.idle(1)
        println("W1 " + host.texts())
        runCatching { host.tap("확인") }; host.idle(1)
        println("W2 " + host.texts())
        host.tap("K-푸드"); host.idle(2)
        host.tap("불고기 덮밥"); host.idle(1)
        host.tap("장바구니 담기"); host.idle(2)
        host.back(); host.idle(1)
        host.tap("K-뷰티"); host.idle(2)
        host.tap("알로에"); host.idle(2)
        runCatching { host.tap("장바구니 담기") }; host.idle(2)
        println("F2 " + host.texts())
        host.tap("확인"); host.idle(1)
        println("F3 " + host.texts())
        host.back(); host.idle(1)
        host.back(); host.idle(1)
        host.tap("편의점"); host.idle(2)
        host.tap("신라면 컵"); host.idle(2)
        host.tap("장바구니 담기"); host.idle(2)
        println("C0 " + host.texts())
        host.tap("성인용 상품"); host.idle(2)
        runCatching { host.tap("장바구니 담기") }; host.idle(2)
        println("C3 " + host.texts())
        for (d in "1234") compose.onNode(hasText(d.toString()) and hasAnyAncestor(isDialog())).performClick()
        host.idle(2)
        println("C4 " + host.texts())
    }
}
