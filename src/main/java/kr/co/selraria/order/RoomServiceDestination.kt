/*
 * Shows the room service screen, backed by a Hilt-provided RoomServiceViewModel. Each composition
 * first sets the payment port and a language provider on that view model, then draws the screen.
 * Back pops the navigation stack.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import kr.co.selraria.order.feature.payment.PaymentPort
import kr.co.selraria.order.feature.roomservice.RoomServiceScreen
import kr.co.selraria.order.feature.roomservice.RoomServiceViewModel

/** 룸서비스 화면 — ViewModel 에 [PaymentPort] 와 lang 제공자를 주입. */
class RoomServiceDestination(
    private val paymentPort: PaymentPort,
    private val vm: RoomOrderViewModel,
    private val nav: NavHostController,
    private val t: (String, String) -> String,
    private val lang: State<String>,
){
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // hiltViewModel resolves against the current ViewModelStoreOwner, so recompositions
            // reuse one instance while that owner lives.
            val service: RoomServiceViewModel = hiltViewModel()
            // PaymentPort / lang 주입.
            service.paymentPort = paymentPort
            // The provider reads vm.lang when it is called, not at composition, so the service
            // always sees the current language, whereas the screen gets the lang State's value.
            service.langProvider = remember(vm) { { vm.lang.value } }
            RoomServiceScreen(
                service,
                lang = lang.value,
                onBack = remember(nav) { { nav.popBackStack(); Unit } },
                text = t
            )
    }
}
