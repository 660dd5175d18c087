/*
 * Shows the privacy policy screen for the policy route. It passes the translation function through
 * and pops the back stack when the user goes back.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import kr.co.selraria.order.feature.payment.PrivacyPolicyScreen

/** 개인정보 처리방침 라우트. */
internal class PrivacyPolicyRoute(
    private val nav: NavHostController,
    private val t: (String, String) -> String,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Drops popBackStack's Boolean result, so the callback returns Unit as the screen expects.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        PrivacyPolicyScreen(onBack = onBack, localize = t)
    }
}
