package kr.co.selraria.order.scratch

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.*
import kr.co.selraria.order.start.KioskAppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class I8ScratchTest : KioskAppTest() {
    fun q(text: String) { host.compose.onNode(hasSetTextAction()).performTextReplacement(text); host.idle(2); println("Q[$text] " + host.texts()) }
    @Test fun tryIt() {
        host.launch(); host.idle(4); host.tap("나중에 하기"); host.idle(3)
        host.compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("룸서비스"))).performScrollToNode(hasText("상품 검색"))
        host.idle(1)
        host.tap("상품 검색"); host.idle(2)
        q("허니버터칩 2개")
        host.tap("담기"); host.idle(2); println("ADDED " + host.texts())
        host.scenario.onActivity { a -> println("CART " + androidx.lifecycle.ViewModelProvider(a)[kr.co.selraria.order.RoomOrderViewModel::class.java].cartStore.state.value) }
        q("")
        // voice
        shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val ri = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.google.android.tts"; name = "com.google.android.apps.speech.tts.googletts.service.GoogleTTSRecognitionService" } }
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ri)
        println("AVAIL " + SpeechRecognizer.isRecognitionAvailable(host.app) + " perm " + host.app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO))
        host.scenario.onActivity { a -> println("ACTPERM " + a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)) }
        host.tap("AI 음성검색"); println("TAP0 " + host.texts()); host.idle(2)
        val n = host.compose.onAllNodesWithText("AI 음성검색").onFirst().fetchSemanticsNode(); println("BOUNDS " + n.boundsInWindow + " root " + n.root)
        host.compose.onNodeWithText("AI 음성검색").performClick(); host.idle(2); println("CLICK " + host.texts())
        println("LISTEN " + host.texts())
        val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        println("REC " + r)
        val sh = shadowOf(r)
        sh.triggerOnReadyForSpeech(Bundle()); host.idle(1)
        sh.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("허니버터칩 두 개")) })
        host.idle(2)
        println("VOICE " + host.texts())
    }
}
