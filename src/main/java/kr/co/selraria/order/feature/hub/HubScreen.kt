package kr.co.selraria.order.feature.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.co.selraria.order.core.design.HubGridLayout
import kr.co.selraria.order.core.design.NuruIcons
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.ThemeMode
import kr.co.selraria.order.core.design.component.BadgeTone
import kr.co.selraria.order.core.design.component.MediaImage
import kr.co.selraria.order.core.design.component.NuruBadge
import kr.co.selraria.order.core.network.HubTile
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Ui23Rules

/** 허브 타일 사이 간격. */
private val TILE_GAP = 16.dp

/**
 * 허브(첫 화면) — 머리줄(사이트 이름·부제, 언어·테마 버튼), 공지 티커, 서비스 타일.
 *
 * 타일은 확정 순서([Ui23Rules.hubOrder])로 놓고, 최근에 쓴(없으면 편의점) 열린 타일을 왼쪽에 크게 둔 뒤
 * 나머지를 두 개씩 세로로 쌓은 열([HubScreenTileColumn])로 가로 스크롤한다.
 * 열린 타일(status "active")을 누르면 [onTile], 준비 중 타일은 "곧 만나보실 수 있습니다" 팝업을 띄운다.
 *
 * @param tiles 서버 허브 타일(RoomOrderViewModel.tiles).
 * @param t 문구 조회 (키, 기본 문구).
 * @param onTile 열린 타일을 눌렀을 때 — 타일 키에 맞는 화면으로 이동한다.
 * @param onComingSoon 준비 중 타일을 눌렀을 때(기록용).
 * @param headerTitle 머리줄 제목(사이트 이름).
 * @param headerSubtitle 머리줄 부제(배달비 안내 등). null 이면 생략.
 * @param ticker 머리줄 아래 공지 티커 자리.
 * @param languages 언어 선택 목록. 비어 있으면 기본 다섯 언어.
 * @param onLangSelect 언어를 고르면 그 코드로 호출된다.
 * @param onThemeModeChange 테마 버튼 — 지금 어두우면 [ThemeMode.Light], 밝으면 [ThemeMode.Dark] 로 호출된다.
 * @param products 타일 배지(주문 가능한 브랜드 수) 계산에 쓰는 상품.
 * @param brands 타일 배지 계산에 쓰는 브랜드(주문 접수 여부).
 * @param convenienceStoreId 편의점 매장 id — 한식 브랜드 수에서 뺀다.
 * @param convenienceKnown 편의점 매장을 아직 모르면 false(한식 배지를 비운다).
 */
@Composable
fun HubScreen(
    tiles: List<HubTile>,
    lang: String,
    t: (String, String) -> String,
    onTile: (HubTile) -> Unit,
    onComingSoon: (HubTile) -> Unit = {},
    headerTitle: String,
    headerSubtitle: String? = null,
    ticker: @Composable () -> Unit = {},
    languages: List<LanguageOption> = emptyList(),
    onLangSelect: (String) -> Unit,
    onThemeModeChange: (ThemeMode) -> Unit,
    products: List<CatalogProduct> = emptyList(),
    brands: List<Brand> = emptyList(),
    convenienceStoreId: String? = null,
    convenienceKnown: Boolean = true,
) {
    val context = LocalContext.current
    // 허브에 들어올 때마다 "최근 메뉴"를 그 시점 값으로 고정한다(허브에 있는 동안 바뀌지 않는다).
    remember {
        // init must run before onHubEnter. remember with no keys runs this once per entry into
        // composition, not on each recomposition.
        RecentHubMenu.init(context)
        RecentHubMenu.onHubEnter()
    }
    val recentKey by RecentHubMenu.shownKey.collectAsState()
    // 허브를 떠나면 닫힌 시각을 남겨, 돌아온 직후의 잘못된 탭을 막는다.
    DisposableEffect(Unit) { HubScreenDisposeResult() }

    // Recomputed only when the tile list changes.
    val ordered = remember(tiles) { Ui23Rules.hubOrder(tiles) { it.tileKey } }
    val split = remember(ordered, recentKey) {
        // isOpen is passed so that only an open tile can be chosen as the featured one.
        RecentHubRule.split(ordered, recentKey, { it.tileKey }, ::isOpen)
    }
    // The remaining tiles are paired into columns of two stacked tiles for the horizontal row.
    val columns = remember(split) { RecentHubRule.columnsOfTwo(split.rest) }
    // lang is a key because the brand count label comes from t in the current language.
    val badges = remember(tiles, products, brands, convenienceStoreId, convenienceKnown, lang) {
        HubBadges.compute(
            tiles = tiles.map { HubTileKeyed(it.tileKey, it.categoryL1Id) },
            products = products.map { ProductRef(it.storeId, it.categoryL1Id) },
            brands = brands.map { BrandRef(it.id, it.acceptingOrders) },
            brandCountLabel = { n -> t("kiosk.hub.brandCount", "%d개 브랜드").format(n) },
            convenienceStoreId = convenienceStoreId,
            convenienceKnown = convenienceKnown,
        )
    }

    var comingSoon by remember { mutableStateOf<HubTile?>(null) }
    var languageOpen by remember { mutableStateOf(false) }
    // Only open tiles are recorded as recent. A coming-soon tap just reports it and shows the
    // popup.
    val openTile: (HubTile) -> Unit = { tile ->
        if (isOpen(tile)) {
            RecentHubMenu.record(tile.tileKey)
            onTile(tile)
        } else {
            onComingSoon(tile)
            comingSoon = tile
        }
    }

    Column(Modifier.fillMaxSize().background(NuruTheme.colors.surfacePage)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 36.dp, end = 28.dp, top = 22.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    headerTitle,
                    color = NuruTheme.colors.textPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank subtitle is hidden, just like null.
                if (!headerSubtitle.isNullOrBlank()) {
                    Text(
                        headerSubtitle,
                        color = NuruTheme.colors.textSecondary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            LanguagePill(lang = lang, languages = languages, onClick = { languageOpen = true })
            // The icon shows the mode a tap switches to: the day icon while dark, the night icon
            // while light.
            val dark = NuruTheme.colors.isDark
            RoundIconButton(
                icon = if (dark) NuruIcons.Day else NuruIcons.Night,
                contentDescription = t("kiosk.hub.theme", "화면 밝기"),
                onClick = { onThemeModeChange(if (dark) ThemeMode.Light else ThemeMode.Dark) },
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        ticker()
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(start = 36.dp, end = 36.dp, top = 16.dp, bottom = 28.dp),
        ) {
            // 보이는 열 수는 타일 수로 정하고(6개 이하 3열), 열 폭은 남은 폭을 고르게 나눈다.
            val visibleColumns = HubGridLayout.columnsFor(tiles.size)
            // Example: 1200 dp of width with 3 columns gives (1200 − 2 × 16) / 3 ≈ 389 dp per
            // column.
            val unit: Dp = (maxWidth - TILE_GAP * (visibleColumns - 1)) / visibleColumns
            // Built once per composition and called for each LazyRow item below.
            val tileColumn = HubScreenTileColumn(columns, unit, lang, t, badges, openTile)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(TILE_GAP)) {
                // The featured tile sits outside the scrolling row, so it stays in place while the
                // columns scroll.
                split.featured?.let { featured ->
                    Box(Modifier.width(unit).fillMaxHeight()) {
                        // Taps are dropped while hubTapAllowed() is false, e.g. right after
                        // returning to the hub.
                        HubTileCard(
                            tile = featured,
                            lang = lang,
                            unit = unit,
                            comingSoonLabel = t("kiosk.hub.comingSoon", "COMING SOON"),
                            badge = badges[featured.tileKey],
                            onClick = { if (hubTapAllowed()) openTile(featured) },
                        )
                    }
                }
                LazyRow(
                    Modifier.weight(1f).fillMaxHeight(),
                    horizontalArrangement = Arrangement.spacedBy(TILE_GAP),
                ) {
                    // Each item draws one two-tile column, chosen by index into columns.
                    items(columns.size) { index -> tileColumn(this, index) }
                }
            }
        }
    }

    // Set by tapping a coming-soon tile and cleared when the popup is dismissed.
    comingSoon?.let { tile ->
        ComingSoonPopup(
            title = tileTitle(tile, lang),
            items = ComingSoonCatalog.itemsFor(tile.tileKey),
            lang = lang,
            onDismiss = { comingSoon = null },
            translate = t,
        )
    }
    if (languageOpen) {
        LanguageDialog(
            current = lang,
            languages = languages,
            onSelect = onLangSelect,
            onDismiss = { languageOpen = false },
            translate = t,
        )
    }
}

/** 주문을 받는 타일인지(status "active"). 그 밖의 상태는 준비 중으로 보인다. */
private fun isOpen(tile: HubTile): Boolean = tile.status == "active"

/** 타일 제목 — 현재 언어 → "ko" → 타일 키. */
private fun tileTitle(tile: HubTile, lang: String): String =
    tile.titleI18n[lang] ?: tile.titleI18n["ko"] ?: tile.tileKey

/**
 * 허브 타일 카드 — 사진 위 어둠 그라데이션, 좌하단 제목·부제, 좌상단 배지.
 * [badge] 가 null 이면 서버 배지, 빈 문자열이면 배지를 숨긴다. 준비 중 타일은 [comingSoonLabel] 을 얹는다.
 */
@Composable
internal fun HubTileCard(
    tile: HubTile,
    lang: String,
    unit: Dp,
    comingSoonLabel: String,
    badge: String?,
    onClick: () -> Unit,
) {
    val open = isOpen(tile)
    val shape = RoundedCornerShape(22.dp)
    // 좁은 열에서는 글씨를 줄인다.
    val titleSize = if (unit < 260.dp) 22.sp else 27.sp
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .border(1.dp, NuruTheme.colors.borderSubtle, shape)
            .background(NuruTheme.colors.inkBar)
            .clickable(onClick = onClick),
    ) {
        // The image label is off because the title is drawn on top of the card below.
        MediaImage(url = tile.imageUrl, label = tileTitle(tile, lang), modifier = Modifier.fillMaxSize(), showLabel = false)
        // A darker bottom gradient keeps the white title readable on any photo.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.05f), Color.Black.copy(alpha = 0.62f))),
            ),
        )
        // A non-null badge overrides the server badge. An empty string therefore hides the badge,
        // because blank text is skipped.
        val badgeText = badge ?: (tile.badgeI18n?.let { it[lang] ?: it["ko"] })
        if (!badgeText.isNullOrBlank()) {
            NuruBadge(
                text = badgeText,
                tone = badgeToneOf(tile.badgeTone),
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
            )
        }
        Column(Modifier.align(Alignment.BottomStart).padding(start = 20.dp, end = 20.dp, bottom = 18.dp)) {
            Text(
                tileTitle(tile, lang),
                color = Color.White,
                fontSize = titleSize,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            val subtitle = tile.subtitleI18n?.let { it[lang] ?: it["ko"] }
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // The scrim covers the whole card, but the card stays clickable so the coming-soon popup
        // can still open.
        if (!open) {
            Box(Modifier.fillMaxSize().background(NuruTheme.colors.tileBadgeScrim))
            Text(
                comingSoonLabel,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(999.dp))
                    .background(NuruTheme.colors.tileBadgeScrimStrong)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/** 서버 배지 톤 문자열 → 배지 톤. 모르는 값은 Neutral. */
private fun badgeToneOf(tone: String): BadgeTone = when (tone.lowercase()) {
    "brand" -> BadgeTone.Brand
    "success" -> BadgeTone.Success
    "warning" -> BadgeTone.Warning
    "info" -> BadgeTone.Info
    else -> BadgeTone.Neutral
}

/** 언어 버튼 — 현재 언어의 국기와 "Language" 글자. */
@Composable
private fun LanguagePill(lang: String, languages: List<LanguageOption>, onClick: () -> Unit) {
    Row(
        Modifier
            .height(48.dp)
            .clip(CircleShape)
            .border(1.dp, NuruTheme.colors.borderSubtle, CircleShape)
            .background(NuruTheme.colors.surfaceCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Falls back to a generic language icon when no flag is known for the current code.
        val flag = LanguageFlags.forLang(lang, languages)
        if (flag != null) {
            Text(flag, fontSize = 18.sp)
        } else {
            Icon(NuruIcons.Language, contentDescription = null, tint = NuruTheme.colors.textPrimary, modifier = Modifier.size(18.dp))
        }
        Text(LanguagePillLabel.TEXT, color = NuruTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A round 48 dp icon button, the same height as the language pill.
 */
@Composable
private fun RoundIconButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(48.dp)
            .clip(CircleShape)
            .border(1.dp, NuruTheme.colors.borderSubtle, CircleShape)
            .background(NuruTheme.colors.surfaceCard)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = NuruTheme.colors.textPrimary, modifier = Modifier.size(20.dp))
    }
}
