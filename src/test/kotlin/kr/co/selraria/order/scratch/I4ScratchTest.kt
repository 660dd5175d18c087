package kr.co.selraria.order.scratch

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import java.util.concurrent.TimeUnit
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class I4ScratchTest : KioskAppTest() {
    fun idle(seconds: Long) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            host.compose.mainClock.advanceTimeBy(100)
        }
        host.compose.waitForIdle()
    }
    fun tap(text: String) {
        val inDialog = host.compose.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog()))
        host.tap(text)
        idle(1)
    }
    @Test fun scratch() {
        ShadowLog.stream = System.out
        host.launch()
        idle(5)
        tap("나중에 하기")
        idle(3)
        tap("Language")
        tap("English")
        idle(2)
        println("T5 " + host.texts())
        return
        host.setOnline(false)
        idle(2)
        println("T6 " + host.texts().filter { "인터넷" in it })
        server.upsert("tiles", """{"id":"tile-kfood","titleI18n":{"ko":"K-푸드2","en":"K-Food 2"}}""")
        host.setOnline(true)
        idle(7)
        println("T7 " + host.texts())
    }
}
