/*
 * Root composable that fills the screen with a Material Surface and renders MainScreen inside it,
 * forwarding the activity, payment port and overlay callback.
 */
package kr.co.selraria.order

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kr.co.selraria.order.core.design.ThemeMode
import kr.co.selraria.order.feature.payment.PaymentPort

/**
 * MainActivity.onCreate 안 setContent 의 람다 본문을 추출한 루트 Surface 래퍼
 * (fillMaxSize 로 MainScreen 감싸기).
 */
@Composable
internal fun ThemeSurface(
    activity: MainActivity,
    paymentPort: PaymentPort,
    themeMode: State<ThemeMode>,
    nowMillis: MutableState<Long>,
    onShowOverlay: () -> Unit,
) {
    Surface(Modifier.fillMaxSize()) {
        // Reading themeMode.value and nowMillis.value here subscribes this scope, so a theme
        // change or clock update recomposes it and passes fresh values down.
        MainScreen(activity = activity, paymentPort = paymentPort, themeMode = themeMode.value, now = nowMillis.value, onShowOverlay = onShowOverlay)
    }
}
