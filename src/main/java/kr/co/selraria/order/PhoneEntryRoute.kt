/*
 * Runs the guest phone step of checkout. When the entry screen submits, the phone and its kind are
 * stored in the checkout view model's guest contact, and a privacy consent dialog appears.
 * Agreeing records consent, starts checkout and navigates to the checkout route. Cancelling only
 * hides the dialog, and viewing the policy navigates to the policy route. The dialog's visibility
 * is remembered local state, so it starts hidden again whenever this composable re-enters
 * composition.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import kr.co.selraria.order.feature.kioskadmin.KioskAdminViewModel
import kr.co.selraria.order.feature.payment.CheckoutViewModel
import kr.co.selraria.order.feature.payment.GuestPhoneKind
import kr.co.selraria.order.feature.payment.PhoneEntryScreen
import kr.co.selraria.order.feature.payment.PrivacyConsentDialog

/** 전화번호 입력 라우트. */
internal class PhoneEntryRoute(
    private val adminVm: KioskAdminViewModel,
    private val vm: RoomOrderViewModel,
    private val checkoutVm: CheckoutViewModel,
    private val nav: NavHostController,
    private val t: (String, String) -> String,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        var showPrivacy by remember { mutableStateOf(false) }
        val tossPhone = adminVm.guestFacingPhone.collectAsState().value
        // Keyed on both view models, so the screen gets the same callback across recompositions.
        // The checkout step is tracked before the contact is stored and the dialog shown.
        val onContactDone = remember(vm, checkoutVm) {
            { phone: String, kind: GuestPhoneKind ->
                vm.trackCheckoutStep("contact_done")
                checkoutVm.guestContact.setPhone(phone, kind)
                showPrivacy = true
            }
        }
        // Drops the Boolean that popBackStack returns, so the lambda returns Unit.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        PhoneEntryScreen(
            facilityPhone = tossPhone,
            onSubmit = onContactDone,
            onBack = onBack,
            resolve = t,
        )
        if (showPrivacy) {
            val onPolicy = remember(nav) { { nav.navigate("policy") } }
            val onAgree = remember(checkoutVm, nav) {
                {
                    // Consent is recorded and the dialog hidden before checkout starts and the
                    // route changes to checkout.
                    checkoutVm.guestContact.agree("v1")
                    showPrivacy = false
                    checkoutVm.checkout()
                    nav.navigate("checkout")
                }
            }
            val onDismiss = remember { { showPrivacy = false } }
            PrivacyConsentDialog(
                onViewPolicy = onPolicy,
                onAgree = onAgree,
                onCancel = onDismiss,
                text = t,
            )
        }
    }
}
