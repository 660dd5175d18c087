package kr.co.selraria.order.core.design.component

import androidx.compose.ui.graphics.TransformOrigin

/**
 * 로고 탭 버전 말풍선의 수치 상수.
 */
object LogoVersionBubble {

    /** 말풍선이 화면에 머무는 시간(ms). */
    const val SHOW_MS = 3_000L

    /** 말풍선 등장 애니메이션 ms. */
    const val ENTER_MS = 350

    /** 말풍선 퇴장 애니메이션 ms. */
    const val EXIT_MS = 400

    /** scale 변환 기준점(가로 중앙, 위쪽). */
    val ORIGIN = TransformOrigin(0.5f, 0f)

    /** "Ver." 접두사를 붙인 버전 문구. */
    fun text(versionName: String): String = "Ver.$versionName"

    /** 현재 빌드의 말풍선 문구. */
    fun current(): String = text("2.3.89")
}
