/*
 * Calls the catalog and cart rule objects directly with literal inputs: option-group selection and
 * line pricing, bundle role conflicts, store hours in Seoul time, adult-goods classes and the
 * adult gate, cart line merging within stock, and narrowing products to one store's scope. The
 * product helper builds a 13000 item whose option groups, first category, adult flag and store a
 * test can vary. size is a required group with exactly one choice, where large costs 1000 more;
 * extra is optional and allows up to two. AdultGate keeps state between calls, so its checks lock
 * it first.
 */
package kr.co.selraria.order.feature.catalog

import java.time.ZoneId
import java.time.ZonedDateTime
import kr.co.selraria.order.feature.cart.BundleRules
import kr.co.selraria.order.feature.cart.CartItem
import kr.co.selraria.order.feature.cart.CartStore
import kr.co.selraria.order.feature.cart.SelectedOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under browsing and adding: options, bundles, store hours, adult goods, stock caps, store scope. */
class CatalogRulesTest {
    /**
     * The option's Korean label is just its id.
     */
    private fun option(id: String, price: Long = 0) = ProductOption(id, mapOf("ko" to id), price)

    private val size = ProductOptionGroup("size", mapOf("ko" to "밥 양"), true, 1, 1, listOf(option("regular"), option("large", 1000)))
    private val extra = ProductOptionGroup("extra", mapOf("ko" to "토핑"), false, 0, 2, listOf(option("egg", 500), option("beef", 2000), option("cheese", 700)))

    private fun product(
        id: String = "p",
        name: String = "비빔밥",
        groups: List<ProductOptionGroup> = emptyList(),
        l1: String? = null,
        adultOnly: Boolean = false,
        store: String = "s",
    ) = CatalogProduct(
        id, store, mapOf("ko" to name), 13000, null, null, l1, null, emptyMap(), listOf("delivery"), groups, "taxable", 1,
        adultOnly = adultOnly,
    )

    @Test fun requiredOptionsAndLinePrice() {
        val bibimbap = product(groups = listOf(size, extra))
        assertTrue(Ui23Rules.needsOptionChoice(bibimbap))
        assertFalse(Ui23Rules.needsOptionChoice(product(groups = listOf(extra))))
        // 필수 그룹만 앞 옵션으로 미리 채운다.
        assertEquals(listOf(size to size.options[0]), Ui23Rules.defaultSelections(bibimbap))
        // 채울 수 없는 필수 그룹(필수 3개, 옵션 2개)이 있으면 미리 고르지 않는다.
        assertNull(Ui23Rules.defaultSelections(product(groups = listOf(size.copy(minSelect = 3)))))

        // A missing size choice counts as missing even when an extra option is picked.
        assertTrue(Ui23Rules.missingRequiredOptions(bibimbap, emptyList()))
        assertTrue(Ui23Rules.missingRequiredOptions(bibimbap, listOf(extra to extra.options[0])))
        assertFalse(Ui23Rules.missingRequiredOptions(bibimbap, listOf(size to size.options[1])))

        // 단일 선택은 바꾸고, 고른 것을 다시 누르면 끄고, 다중 선택은 최대 개수에서 멈춘다.
        assertEquals(setOf("large"), Ui23Rules.toggle(size, setOf("regular"), "large"))
        assertEquals(emptySet<String>(), Ui23Rules.toggle(size, setOf("large"), "large"))
        // extra already has its maximum of two, so cheese is ignored.
        assertEquals(setOf("egg", "beef"), Ui23Rules.toggle(extra, setOf("egg", "beef"), "cheese"))
        assertEquals(setOf("beef"), Ui23Rules.toggle(extra, setOf("egg", "beef"), "egg"))

        // (본품 + 옵션) × 수량
        assertEquals(29000L, Ui23Rules.lineTotal(bibimbap, listOf(size.options[1], extra.options[0]), 2))
    }

    @Test fun bundleRoles() {
        // B with C outranks multiple B: B, B, C reports B_WITH_C.
        assertEquals(BundleRules.Violation.B_WITH_C, BundleRules.judge(listOf("B", "C")))
        assertEquals(BundleRules.Violation.B_WITH_C, BundleRules.judge(listOf("B", "B", "C")))
        assertEquals(BundleRules.Violation.MULTIPLE_B, BundleRules.judge(listOf("A", "B", "B")))
        // A single B with A and a null role breaks no rule.
        assertNull(BundleRules.judge(listOf("A", "B", null)))
        val roles = mapOf("bibim" to "B", "pocha" to "B", "beauty" to "C")
        // 같은 매장은 한 번만 센다.
        assertNull(BundleRules.judgeAdd(setOf("bibim", "cvs"), "bibim") { roles[it] ?: "A" })
        assertEquals(BundleRules.Violation.MULTIPLE_B, BundleRules.judgeAdd(setOf("bibim"), "pocha") { roles[it] ?: "A" })
    }

    @Test fun storeHours() {
        // 2026-12-14 is a Monday (1); Sunday is 0.
        fun at(day: Int, time: String) = ZonedDateTime.of(2026, 12, 13 + day, time.take(2).toInt(), time.takeLast(2).toInt(), 0, 0, ZoneId.of("Asia/Seoul"))
        // Day 1 is Monday, 10:00 to 22:00; at(1, time) falls on 2026-12-14.
        val day = listOf(WeeklyHour(1, "10:00", "22:00"))
        assertEquals(StoreHours.State(open = false, opensAt = "10:00"), StoreHours.stateAt(day, at(1, "09:59")))
        assertEquals(StoreHours.State(open = true), StoreHours.stateAt(day, at(1, "21:29")))
        // 20 minutes before closing is flagged as closing soon, 31 minutes before (21:29) is not.
        assertEquals(StoreHours.State(open = true, closingSoonAt = "22:00"), StoreHours.stateAt(day, at(1, "21:40")))
        // The closing time itself counts as closed.
        assertEquals(StoreHours.State(open = false), StoreHours.stateAt(day, at(1, "22:00")))
        // 이날 영업 행이 없으면 닫힘, 영업시간 정보가 없으면 판정하지 않는다.
        assertEquals(StoreHours.State(open = false), StoreHours.stateAt(day, at(2, "12:00")))
        assertNull(StoreHours.stateAt(emptyList(), at(1, "12:00")))
        // 자정 넘김: 일요일 18:00–02:00 은 월요일 02:00 까지 열려 있다. 시각은 KST 로 본다.
        val night = listOf(WeeklyHour(0, "18:00", "02:00"))
        // 23:00 on Sunday is inside the overnight row.
        assertEquals(StoreHours.State(open = true), StoreHours.stateAt(night, at(0, "23:00")))
        // Monday 01:45 is still covered by Sunday's row and is 15 minutes from its 02:00 close.
        assertEquals(StoreHours.State(open = true, closingSoonAt = "02:00"), StoreHours.stateAt(night, at(1, "01:45")))
        assertEquals(StoreHours.State(open = false), StoreHours.stateAt(night, at(1, "02:00")))
        // The same instant expressed in UTC gives the same result, as the time is judged in KST.
        assertEquals(
            StoreHours.State(open = true, closingSoonAt = "02:00"),
            StoreHours.stateAt(night, at(1, "01:45").withZoneSameInstant(ZoneId.of("UTC"))),
        )

        val brands = listOf(
            Brand("open", emptyMap(), null, acceptingOrders = true, displayOrder = 1),
            Brand("closed", emptyMap(), null, acceptingOrders = false, displayOrder = 2),
            Brand("open2", emptyMap(), null, acceptingOrders = true, displayOrder = 3),
        )
        // Only the brand not accepting orders counts as closed.
        assertEquals(setOf("closed"), closedStoreIds(brands))
        // Open brands come first and closed ones after, each keeping display order.
        assertEquals(listOf("open", "open2", "closed"), KFoodOpenFirst.brands(brands).map { it.id })
    }

    @Test fun adultGoodsAndTheGate() {
        val liquor = Category("liquor", "cvs", 2, mapOf("ko" to "주류"), null, 1)
        val cats = listOf(liquor)
        // 주류는 19 표시만(담기 허용), 성인 키워드·성인전용은 게이트 대상.
        assertEquals(AdultCheck.Kind.ALCOHOL, AdultCheck.kind(product(name = "카스 맥주", adultOnly = true), cats))
        // A product in the liquor category is alcohol even without the adult flag.
        assertEquals(AdultCheck.Kind.ALCOHOL, AdultCheck.kind(product(name = "레드", l1 = "liquor"), cats))
        assertEquals(AdultCheck.Kind.GOODS, AdultCheck.kind(product(name = "성인용품"), cats))
        // This adult-flagged product is classed as goods, not alcohol.
        assertEquals(AdultCheck.Kind.GOODS, AdultCheck.kind(product(name = "콘돔", adultOnly = true), cats))
        assertEquals(AdultCheck.Kind.NONE, AdultCheck.kind(product(name = "생수"), cats))
        assertEquals(
            mapOf("a" to AdultCheck.Kind.ALCOHOL, "b" to AdultCheck.Kind.GOODS, "c" to AdultCheck.Kind.NONE),
            AdultCheck.kinds(listOf(product("a", "레드", l1 = "liquor"), product("b", "x", adultOnly = true), product("c", "생수")), cats),
        )
        val goods = product(name = "성인용품")
        assertTrue(AdultCheck.blocksAdd(goods, cats, unlocked = false))
        assertFalse(AdultCheck.blocksAdd(goods, cats, unlocked = true))
        // Alcohol does not block adding while the gate is locked.
        assertFalse(AdultCheck.blocksAdd(product(name = "카스 맥주"), cats, unlocked = false))

        // 키패드: 숫자만 4자리까지, 틀린 번호는 잠금을 풀지 않는다.
        assertEquals("12", AdultGateRules.appendDigit("12", 'x'))
        // A fifth digit is dropped.
        assertEquals("1234", AdultGateRules.appendDigit("1234", '5'))
        AdultGate.lock()
        // A wrong code leaves the gate locked, so adult items stay hidden.
        assertFalse(AdultGate.tryUnlock("4321"))
        assertTrue(AdultGate.hides(true))
        // 1234 unlocks the gate here.
        assertTrue(AdultGate.tryUnlock("1234"))
        assertFalse(AdultGate.hides(true))
        AdultGate.lock()
        assertTrue(AdultGate.hides(true))
        // Items that are not adult are never hidden, even when locked.
        assertFalse(AdultGate.hides(false))
    }

    @Test fun cartLinesMergeAndStayWithinStock() {
        val cart = CartStore()
        val large = listOf(SelectedOption("size", "large", mapOf("ko" to "곱빼기"), 1000))
        // maxQuantity 3 caps this line.
        cart.add(CartItem("p", "s", mapOf("ko" to "비빔밥"), 13000, 2, maxQuantity = 3))
        cart.add(CartItem("p", "s", mapOf("ko" to "비빔밥"), 13000, 2, maxQuantity = 3))
        // The large option makes a separate line.
        cart.add(CartItem("p", "s", mapOf("ko" to "비빔밥"), 13000, 1, large))
        val (plain, withLarge) = cart.state.value.items
        // The two adds of 2 merge into one line capped at 3.
        assertEquals(3, plain.quantity)
        assertEquals(14000L, withLarge.displayUnitPrice)
        // 3 × 13000 + 1 × 14000 = 53000.
        assertEquals(53000L, cart.state.value.totalAmount)
        cart.updateQuantity(plain.lineKey, 9)
        // Raising the quantity to 9 is capped at 3.
        assertEquals(3, cart.state.value.items[0].quantity)
        cart.updateQuantity(plain.lineKey, 0)
        // Quantity 0 removes the line.
        assertEquals(listOf(withLarge.lineKey), cart.state.value.items.map { it.lineKey })
    }

    @Test fun convenienceScope() {
        val products = listOf(product("a", store = "cvs", l1 = "cat-cvs"), product("b", store = "shop", l1 = "cat-goods"))
        // Convenience scope with a null or blank store id stays Pending.
        assertEquals(StoreScope.Scoped.Pending, StoreScope.resolve(products, StoreScope.CONVENIENCE, null))
        assertEquals(StoreScope.Scoped.Pending, StoreScope.resolve(products, StoreScope.CONVENIENCE, " "))
        // With store cvs, only that store's product remains and the result is marked narrowed.
        assertEquals(StoreScope.Scoped.Ready(products.take(1), narrowed = true), StoreScope.resolve(products, StoreScope.CONVENIENCE, "cvs"))
        assertEquals(StoreScope.Scoped.Ready(products, narrowed = false), StoreScope.resolve(products, null, null))
        // Only categories used by the kept products remain.
        assertEquals(listOf("cat-cvs"), StoreScope.categoriesPresentIn(products.take(1), listOf("cat-goods", "cat-cvs")) { it })
    }
}
