package kr.co.selraria.order.scratch

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class I11ScratchTest : KioskAppTest() {
    @Test fun admin() {
        ShadowLog.stream = System.out
        host.launch()
        host.idle(5)
        if (host.texts().any { it.contains("나중에 하기") }) { host.tap("나중에 하기"); host.idle(5) }
        println("HB " + server.dump("heartbeats"))
        println("ROOTS " + host.compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().map { it.boundsInWindow })
        host.longPress()
        println("P1 " + host.texts())
        host.compose.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().performTouchInput { longClick(androidx.compose.ui.geometry.Offset(20f, 20f)) }
        host.idle(1)
        println("P1b " + host.texts())
        host.type("1111")
        host.tap("확인")
        host.idle(2)
        println("P2 " + host.texts())
        host.type("2468")
        host.tap("확인")
        host.idle(2)
        println("P3 " + host.texts())
    }

    @org.junit.Ignore @Test fun update() {
        ShadowLog.stream = System.out
        val dpm = host.app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(host.app, "kr.co.selraria.order.Admin"))
        host.launch()
        host.idle(5)
        println("U1 " + host.texts())
        server.upsert("appRelease", """{"versionName":"2.3.90","versionCode":20390,"apk":"releases/selraria-order-2.3.90.apk"}""")
        server.queueCommand("a1b2c3d4e5f60718", "update_app")
        host.push(mapOf("type" to "command"))
        host.idle(5)
        val pi = host.app.packageManager.packageInstaller
        println("SESS " + pi.allSessions.map { it.sessionId to it.appPackageName })
        val id = pi.allSessions.first().sessionId
        host.app.sendBroadcast(android.content.Intent("kr.co.selraria.order.INSTALL_STATUS").setPackage(host.app.packageName)
            .putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, id).putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, 0))
        host.idle(3)
        println("CMD " + server.dump("commands"))
        println("REQ " + server.dump("requests"))
    }
}
