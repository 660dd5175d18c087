/*
 * Renders the payment screen by reading cart, catalog, language and checkout state and handing
 * derived values and callbacks to PayScreen. Each composition collects the checkout flows, works
 * out which stores count as food stores for the cutlery question, pushes that set into the
 * checkout cutlery state, groups cart items and decides whether checkout is busy. Cart edits go
 * through the cart store and then request a new delivery fee preview.
 */
package kr.co.selraria.order

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.cart.CartItem
import kr.co.selraria.order.feature.cart.CartState
import kr.co.selraria.order.feature.cart.CutleryRules
import kr.co.selraria.order.feature.cart.PayGrouping
import kr.co.selraria.order.feature.cart.PayScreen
import kr.co.selraria.order.feature.cart.ServerEta
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.hub.HubBadges
import kr.co.selraria.order.feature.hub.ProductRef
import kr.co.selraria.order.feature.payment.CheckoutState
import kr.co.selraria.order.feature.payment.CheckoutViewModel

/**
 * Reading these State handles' values inside invoke makes the screen recompose when any of them
 * changes.
 */
internal class PayScreenContent(
    private val checkoutVm: CheckoutViewModel,
    private val brandsDelegate: State<List<Brand>>,
    private val langDelegate: State<String>,
    private val t: (String, String) -> String,
    private val vm: RoomOrderViewModel,
    private val nav: NavHostController,
    private val productsDelegate: State<List<CatalogProduct>>,
    private val tilesDelegate: State<List<HubTile>>,
    private val convenienceStoreIdDelegate: State<String?>,
    private val convenienceKnownDelegate: State<Boolean>,
    private val cartDelegate: State<CartState>,
    private val validationMessageDelegate: State<String?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val deliveryFee by checkoutVm.deliveryFee.collectAsState()
        val deliveryFeeLoading by checkoutVm.deliveryFeeLoading.collectAsState()
        val serverEta by checkoutVm.eta.collectAsState()
        val checkoutState by checkoutVm.state.collectAsState()
        // Inputs are the products as store and L1 category pairs, the L1 category of the tile
        // keyed kfood if present, and the convenience store id with its known flag.
        val rawFoodStoreIds = HubBadges.foodStoreIdsOrNull(
            productsDelegate.value.map { ProductRef(it.storeId, it.categoryL1Id) },
            tilesDelegate.value.find { tile -> tile.tileKey == "kfood" }?.categoryL1Id,
            convenienceStoreIdDelegate.value,
            convenienceKnownDelegate.value,
        )
        // Ids of brands flagged managesStock, gathered into a HashSet so duplicates collapse.
        val managedStoreIds = brandsDelegate.value.filter {
            brand -> brand.managesStock
        }.mapTo(HashSet()) { brand -> brand.id }
        val foodStoreIds = CutleryRules.foodStoreIds(rawFoodStoreIds, managedStoreIds)
        // Keyed on foodStoreIds, so the cutlery state is set on first composition and again only
        // when the computed set changes, not on every recomposition.
        LaunchedEffect(foodStoreIds) {
            checkoutVm.cutlery.setFoodStoreIds(
                ids = foodStoreIds,
            )
        }
        val cutleryWants by checkoutVm.cutlery.wants.collectAsState()
        val context = cartDelegate.value.items
        // Falls back to the translated kiosk.pay.unknownStore text when no brand matches the store
        // id.
        val brandName: (String) -> String = { brandsDelegate.value.find { brand -> brand.id == it }?.
        name(langDelegate.value) ?: t("kiosk.pay.unknownStore", "판매처") }
        val brandPrep: (String) -> Int? = { brandsDelegate.value.find { brand -> brand.id == it }?.
        prepMinutes }
        // Option names joined by a middle dot, e.g. options Large and Spicy give "Large · Spicy";
        // an item with no options yields null.
        val modSummary: (CartItem) -> String? = { item ->
            item.selectedOptions.takeIf { mods -> mods.isNotEmpty() }
                ?.joinToString(" · ") { mod -> mod.name(langDelegate.value) }
        }
        val groups = PayGrouping.build(
            items = context,
            lang = langDelegate.value,
            storeName = brandName,
            preparationMinutes = brandPrep,
            optionSummary = modSummary,
        )
        val total = cartDelegate.value.totalAmount
        val fee = deliveryFeeValue(deliveryFee)
        val feeLoading = deliveryFeeLoadingValue(deliveryFeeLoading)
        val eta = etaValue(serverEta)
        // Every state other than Idle and Error counts as busy, so Validating, Paying, Submitting
        // and Done all lock the screen.
        val busy = checkoutStateValue(checkoutState) !is CheckoutState.Idle &&
                checkoutStateValue(checkoutState) !is CheckoutState.Error
        val validationMsg = validationMessageDelegate.value
        // Each cart callback, including removal as quantity 0 and clearing, updates the cart store
        // before asking for a fee preview; onCheckout records the start step before navigating to
        // phone.
        PayScreen(
            groups = groups,
            total = total,
            deliveryFee = fee,
            deliveryFeeLoading = feeLoading,
            eta = eta,
            busy = busy,
            validationMessage = validationMsg,
            onSetQuantity = { pid, new ->
                vm.cartStore.updateQuantity(pid, new)
                checkoutVm.previewDeliveryFee()
            },
            onRemove = { pid: String ->
                vm.cartStore.updateQuantity(pid, 0)
                checkoutVm.previewDeliveryFee()
            },
            onClearCart = {
                vm.cartStore.clear()
                checkoutVm.previewDeliveryFee()
            },
            onCheckout = {
                vm.trackCheckoutStep("start")
                nav.navigate("phone")
            },
            onBack = {
                nav.popBackStack()
            },
            t = t,
            showCutleryAsk = CutleryRules.asks(
                cartStoreIds = cartDelegate.value.storeIds,
                foodStoreIds = foodStoreIds,
            ),
            cutleryWants = cutleryWantsValue(cutleryWants),
            onCutleryChange = { checkoutVm.cutlery.set(it) },
            lang = langDelegate.value,
        )
    }

    /**
     * These helpers return their argument unchanged.
     */
    private fun deliveryFeeValue(deliveryFee: Long?) = deliveryFee

    private fun deliveryFeeLoadingValue(deliveryFeeLoading: Boolean) = deliveryFeeLoading

    private fun etaValue(serverEta: ServerEta?) = serverEta

    private fun checkoutStateValue(checkoutState: CheckoutState) = checkoutState

    private fun cutleryWantsValue(cutleryWants: Boolean) = cutleryWants
}
