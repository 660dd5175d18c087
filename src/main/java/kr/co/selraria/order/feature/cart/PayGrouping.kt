package kr.co.selraria.order.feature.cart

/**
 * Pure grouping of a carted item set into per-store [PayGroup]s, in the order each store first
 * appears in the cart. Every item lands in exactly one group, so the group `subtotal`s sum to the
 * cart item total.
 */
internal object PayGrouping {

    fun build(
        items: List<CartItem>,
        lang: String,
        storeName: (String) -> String,
        preparationMinutes: (String) -> Int?,
        optionSummary: (CartItem) -> String?,
    ): List<PayGroup> {
        // groupBy keeps stores in first-appearance order and items in cart order within each
        // store.
        val byStore = items.groupBy { it.storeId }
        // Each lookup callback runs once per store, not per item; an empty cart gives an empty
        // list.
        return byStore.map { (storeId, group) ->
            PayGroup(
                storeId = storeId,
                storeName = storeName(storeId),
                preparationMinutes = preparationMinutes(storeId),
                lines = group.map { item ->
                    PayLine(
                        lineKey = item.lineKey,
                        name = item.name(lang),
                        optionSummary = optionSummary(item),
                        quantity = item.quantity,
                        lineTotal = item.lineTotal,
                        imageUrl = item.imageUrl,
                    )
                },
            )
        }
    }
}
