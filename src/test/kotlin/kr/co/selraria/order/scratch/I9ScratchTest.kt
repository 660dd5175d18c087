package kr.co.selraria.order.scratch

import androidx.lifecycle.ViewModelProvider
import kr.co.selraria.order.RoomOrderViewModel
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test

class I9ScratchTest : KioskAppTest() {
    @Test fun tryIt() {
        host.launch(); host.idle(4)
        lateinit var vm: RoomOrderViewModel
        host.scenario.onActivity { vm = ViewModelProvider(it)[RoomOrderViewModel::class.java] }
        fun st(tag: String) = println("ST $tag idle=${vm.idle.isIdle.value} paused=${vm.idle.isPaused.value} warn=${vm.idle.cartWarningSecondsLeft.value} dev=${vm.devicePaused.value} slides=${vm.slides.value}")
        st("start")
        host.tap("나중에 하기"); host.idle(3)
        st("hub")
        host.tap("편의점"); host.tap("신라면"); host.tap("담기"); host.back()
        st("cart")
        repeat(10) { host.idle(10); st("t$it") }
        println("IDLE " + host.texts())
        println("IMP " + server.dump("adImpressions"))
        host.tap("화면을 터치")
        st("wake")
        println("WAKE " + host.texts())
        host.idle(3)
        println("EV2 " + server.dump("activityEvents").map { it.toString().take(120) })
    }
}
