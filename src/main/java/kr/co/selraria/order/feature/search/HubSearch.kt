/*
 * Runs the hub search screen. From the catalog it builds a search index, the adult-product id sets
 * and a vocabulary, and it keeps the query, the results and the voice state in remembered state
 * holders. Typed text reaches runSearch through an effect keyed on the query that waits
 * TYPE_DEBOUNCE_MS. The keyboard search action calls runSearch directly, and runSearch is also
 * passed to the voice-click and permission handlers together with the same state holders. While
 * the screen is shown, the activity window is switched to adjust-resize; the window and its
 * earlier mode are handed to SoftInputRestore as the effect's disposal result.
 */
package kr.co.selraria.order.feature.search

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.Radius
import kr.co.selraria.order.core.design.Space
import kr.co.selraria.order.feature.catalog.AdultCheck
import kr.co.selraria.order.feature.catalog.Brand
import kr.co.selraria.order.feature.catalog.CatalogProduct
import kr.co.selraria.order.feature.catalog.Category
import kr.co.selraria.order.feature.catalog.ProductOption
import kr.co.selraria.order.feature.catalog.ProductOptionGroup
import kr.co.selraria.order.feature.catalog.rememberAdultGateLauncher

/** 입력이 멈춘 뒤 검색하기까지 기다리는 시간. */
private const val TYPE_DEBOUNCE_MS = 400L

/**
 * 통합 검색 화면 — 글자 또는 음성으로 편의점·K-Food·K-Beauty 상품을 찾아 바로 담는다.
 *
 * 결과 줄은 [HubSearchItem], 음성 버튼은 [hubSearchOnVoiceClick], 마이크 권한 결과는
 * [hubSearchOnPermissionResult]가 맡는다. 검색할 때마다 [onTrackSearch](검색어, 입력 방식, 결과 수, 어휘),
 * 결과를 고를 때마다 [onTrackPick](순위, 스토어, 상품, 검색어, 입력 방식, 어휘)을 부른다.
 * 어휘는 상품·브랜드·카테고리 이름과 카테고리 검색어 — 여기에 든 검색어만 그대로 기록된다.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HubSearch(
    products: List<CatalogProduct>,
    brands: List<Brand>,
    categories: List<Category>,
    closedStores: Set<String>,
    lang: String,
    onAddToCart: (CatalogProduct, List<Pair<ProductOptionGroup, ProductOption>>, Int) -> Unit,
    onProduct: (CatalogProduct) -> Unit,
    t: (String, String) -> String,
    modifier: Modifier = Modifier,
    onTrackSearch: (String, String, Int, Collection<String>) -> Unit,
    onTrackPick: (Int, String, String, String, String, Collection<String>) -> Unit,
) {
    val c = NuruTheme.colors
    val context = LocalContext.current
    // findActivity unwraps the context until it reaches an Activity, and it throws if there is
    // none. Keying on context repeats this walk only when the context changes.
    val activity = remember(context) { context.findActivity() }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The string set is rebuilt only when the language changes.
    val s = remember(lang) { SearchStrings.forLang(lang) }

    // ─── 검색 대상 ───
    val index = remember(products, brands, categories) { SearchIndex.build(products, brands, categories) }
    // kinds maps ids to an AdultCheck kind. It is recomputed together with the index whenever the
    // catalog lists change.
    val kinds = remember(products, brands, categories) { AdultCheck.kinds(products, categories, brands) }
    // adultGoodsIds keeps only the ids of GOODS kind. It feeds the voice index and the result
    // rows.
    val adultGoodsIds = remember(kinds) { kinds.filterValues { it == AdultCheck.Kind.GOODS }.keys }
    // adultIds joins the ALCOHOL-kind ids with the ids of index entries flagged adultOnly. The
    // left side is a set, so an id found on both sides is kept once.
    val adultIds = remember(kinds, index) {
        kinds.filterValues { it == AdultCheck.Kind.ALCOHOL }.keys + index.filter { it.adultOnly }.map { it.id }
    }
    // voiceIdx is the index that voice searches use, derived from the full index and the adult
    // goods ids.
    val voiceIdx = remember(index, adultGoodsIds) { VoiceAdultRule.voiceIndex(index, adultGoodsIds) }
    val productById = remember(products) { products.associateBy { it.id } }
    val brandById = remember(brands) { brands.associateBy { it.id } }
    val vocabulary = remember(products, brands, categories) {
        // The vocabulary is a set of every non-blank name, in every language, of products, brands
        // and categories, plus every category alias word. A name shared by two products appears
        // once. Alias words are added without the blank filter.
        buildSet {
            products.forEach { p -> p.nameI18n.values.filterTo(this) { it.isNotBlank() } }
            brands.forEach { b -> b.nameI18n.values.filterTo(this) { it.isNotBlank() } }
            categories.forEach { cat -> cat.nameI18n.values.filterTo(this) { it.isNotBlank() } }
            CategoryAliases.ENTRIES.forEach { e -> addAll(e.words) }
        }
    }

    // ─── 화면 상태 ───
    val query = remember { mutableStateOf("") }
    // searchedQuery is the last text actually searched. It is used to skip repeat searches and to
    // decide when the "no result" text shows.
    val searchedQuery = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<SearchHit>()) }
    // viaVoice records whether the current query came from voice. Typing and the clear button set
    // it back to false.
    val viaVoice = remember { mutableStateOf(false) }
    val heard = remember { mutableStateOf("") }
    val typedBefore = remember { mutableStateOf("") }
    val listening = remember { mutableStateOf(false) }
    val resolvingFinal = remember { mutableStateOf(false) }
    val partial = remember { mutableStateOf<String?>(null) }
    val diagText = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<SearchNotice?>(null) }
    val nonce = remember { mutableIntStateOf(0) }
    val micHint = remember { mutableStateOf<String?>(null) }
    // micBlocked only dims the mic button here. The permission handler is the one that sets it.
    val micBlocked = remember { mutableStateOf(false) }
    // level is written by the voice controller's level callback and scales the rings around the
    // mic button.
    val level = remember { mutableFloatStateOf(0f) }
    // qty maps each result item id to its chosen quantity, and it survives across searches. added
    // is cleared on every search.
    val qty = remember { mutableStateMapOf<String, Int>() }
    val added = remember { mutableStateMapOf<String, Boolean>() }
    val adultGate = rememberAdultGateLauncher(lang)

    // remember has no keys, so one controller lives for the whole time this composable stays in
    // composition, even if the context changes.
    val voice = remember { VoiceSearchController(context) }
    // The level callback is installed when the effect starts, and the disposal result wraps the
    // same controller.
    DisposableEffect(voice) {
        voice.onLevel = { level.floatValue = it }
        VoiceSearchDisposable(voice)
    }
    // 검색 탭에서는 키보드가 결과를 밀어 올리도록 — 떠날 때 원래 모드로.
    DisposableEffect(activity) {
        // The earlier softInputMode is read before the change so it can be passed on. If the
        // window is null, nothing is changed and both values stay null.
        val window = activity.window
        val before = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        SoftInputRestore(window, before)
    }

    /** 검색 실행 — 음성이면 성인 상품을 뺀 음성 후보에서 찾는다. 말한 수량은 줄의 수량으로 미리 채운다. */
    val runSearch: (String, String) -> Unit = remember(index, voiceIdx, lang, vocabulary, onTrackSearch) {
        { text, mode ->
            val byVoice = mode == "voice"
            // VoiceAdultRule.indexFor chooses between voiceIdx and the full index, depending on
            // byVoice.
            val found = hubSearchFound(VoiceAdultRule.indexFor(byVoice, index, voiceIdx), text, lang)
            viaVoice.value = byVoice
            searchedQuery.value = text
            // heard changes only for voice searches, so the quoted line under the results keeps
            // the last spoken text.
            if (byVoice) heard.value = text
            // Added marks are cleared so they do not carry over from the previous result list.
            added.clear()
            // A hit with a spoken quantity sets its row's quantity, clamped to 1..99: 0 becomes 1
            // and 150 becomes 99. Hits without a quantity keep any value qty already holds.
            found.forEach { h -> h.quantity?.let { qty[h.itemId] = it.coerceIn(1, 99) } }
            hits.value = found
            // The result count is reported before the list is shown, and the full vocabulary is
            // passed along with it.
            onTrackSearch(text, mode, found.size, vocabulary)
        }
    }

    // 글자 입력 — 멈추면 검색. 음성이 넣은 글자(보정 포함)는 음성 검색으로 센다.
    LaunchedEffect(query.value) {
        // The effect restarts on every query change, which cancels a pending delay. A search runs
        // only after the text has stayed the same for TYPE_DEBOUNCE_MS.
        val text = query.value
        if (text.isBlank()) {
            searchedQuery.value = ""
            // Hits are kept while listening, so clearing the field during voice input does not
            // empty the results.
            if (!listening.value) hits.value = emptyList()
            return@LaunchedEffect
        }
        // Text equal to the last searched text does not start another search or another tracking
        // call.
        if (text == searchedQuery.value) return@LaunchedEffect
        delay(TYPE_DEBOUNCE_MS)
        // The mode follows viaVoice, so text that voice put in is reported as "voice" until the
        // user edits it.
        runSearch(text, if (viaVoice.value) "voice" else "text")
    }

    // Each permission result builds a fresh handler from the current state holders and invokes it
    // with the granted flag.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        HubSearchPermissionResult(
            context, activity, voice, lang, runSearch, s, nonce,
            listening, partial, diagText, notice, micHint, voiceIdx, scope,
            resolvingFinal, query, searchedQuery, hits, heard, micBlocked,
        ).invoke(granted)
    }
    // The click handler is rebuilt on every composition and receives the permission launcher, so
    // it can ask for the microphone permission.
    val onVoiceClick = HubSearchVoiceClick(
        voice, focusManager, context, query, lang, runSearch, s, nonce,
        listening, partial, diagText, notice, voiceIdx, scope,
        searchedQuery, resolvingFinal, heard, typedBefore, hits, launcher,
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.surfacePage)
            .padding(horizontal = Space.xl, vertical = Space.lg),
    ) {
        // ─── 검색줄 ───
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every edit sets viaVoice to false, so a voice query that the user changes counts as
            // typed.
            OutlinedTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    viaVoice.value = false
                },
                modifier = Modifier.weight(1f).height(MicVisualRule.SEARCH_BAR_HEIGHT_DP.dp + Space.sm),
                singleLine = true,
                placeholder = { Text(s.placeholder, color = c.textDisabled) },
                trailingIcon = {
                    if (query.value.isNotEmpty()) {
                        // The clear button appears only when there is text. Emptying the query
                        // sends the effect down its blank branch.
                        TextButton(onClick = {
                            query.value = ""
                            viaVoice.value = false
                        }) { Text(s.clear, color = c.textSecondary) }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    if (query.value.isNotBlank()) runSearch(query.value, "text")
                    focusManager.clearFocus()
                }),
                shape = RoundedCornerShape(Radius.pill),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = c.brandRed,
                    unfocusedBorderColor = c.borderSubtle,
                    focusedContainerColor = c.surfaceCard,
                    unfocusedContainerColor = c.surfaceCard,
                    focusedTextColor = c.textPrimary,
                    unfocusedTextColor = c.textPrimary,
                ),
            )
            Spacer(Modifier.width(MicVisualRule.GAP_DP.dp))
            // The same MicVisualRule.state call sets both the state text and the ring state. The
            // Idle state passes null, so the button shows its plain label.
            MicCta(
                label = MicVisualRule.label(lang),
                stateText = when (MicVisualRule.state(listening.value, voice.micOpen)) {
                    MicVisualState.Idle -> null
                    MicVisualState.Prompting -> s.promptWait
                    MicVisualState.Listening -> s.listening
                },
                state = MicVisualRule.state(listening.value, voice.micOpen),
                level = level.floatValue,
                dimmed = micBlocked.value,
                onClick = { onVoiceClick() },
                // 길게 누르면 음성 진단 글을 열고 닫는다.
                onLongClick = { diagText.value = if (diagText.value == null) voice.diagnostic() else null },
            )
        }

        // ─── 음성 상태 ───
        val live = partial.value
        // At most one voice line shows: the live partial text in quotes, otherwise the privacy
        // note while listening, otherwise the mic hint.
        when {
            listening.value && !live.isNullOrBlank() -> VoiceLine("“$live”", c.textPrimary)
            listening.value -> VoiceLine(s.privacy, c.textSecondary)
            micHint.value != null -> VoiceLine(micHint.value.orEmpty(), c.brandRedOnSurface)
        }
        // A thin progress bar shows while resolvingFinal is true.
        if (resolvingFinal.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = Space.sm),
                color = c.brandRed,
                trackColor = c.borderSubtle,
            )
        }

        // ─── 일회성 안내 ───
        notice.value?.let { n ->
            LaunchedEffect(n.nonce) {
                // The effect is keyed by the notice's nonce, so a new notice restarts the timer.
                // After the delay it clears the notice only if the same nonce is still showing, so
                // it never removes a newer notice.
                delay(n.millis)
                if (notice.value?.nonce == n.nonce) notice.value = null
            }
            Text(
                n.text,
                modifier = Modifier
                    .padding(top = Space.md)
                    .clip(RoundedCornerShape(Radius.chip))
                    .background(c.statusInfoSubtle)
                    .padding(horizontal = Space.lg, vertical = Space.sm),
                color = c.textPrimary,
                fontSize = 16.sp,
            )
        }

        // ─── 진단 글 ───
        diagText.value?.let { diag ->
            Box(Modifier.padding(top = Space.sm)) { HubSearchDiagText(diag, diagText)() }
        }

        // ─── 결과 ───
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(top = Space.md)) {
            // The results area picks one branch in order: the hit list, then "no result" after a
            // search when not listening, then the examples when not listening. While listening
            // with no hits, the area is empty.
            when {
                hits.value.isNotEmpty() -> LazyColumn(contentPadding = PaddingValues(bottom = Space.xl)) {
                    // The quoted heard text leads the list only for voice results, and only after
                    // listening has stopped.
                    if (viaVoice.value && heard.value.isNotBlank() && !listening.value) {
                        item { VoiceLine("“${heard.value}”", c.textSecondary) }
                    }
                    // HubSearchItem runs inside the LazyColumn's item scope, and it receives both
                    // the rendered list and the hits holder.
                    HubSearchItem(
                        s = s,
                        qty = qty,
                        items = hits.value,
                        productById = productById,
                        brandById = brandById,
                        closedStoreIds = closedStores,
                        adultGoodsIds = adultGoodsIds,
                        adultIds = adultIds,
                        lang = lang,
                        tr = t,
                        added = added,
                        hits = hits,
                        searchedQuery = searchedQuery,
                        viaVoice = viaVoice,
                        onAdd = onAddToCart,
                        onPicked = onTrackPick,
                        vocabulary = vocabulary,
                        onOpenDetail = onProduct,
                        adultGate = adultGate,
                    )
                }
                searchedQuery.value.isNotBlank() && !listening.value -> Text(
                    s.noResult,
                    modifier = Modifier.align(Alignment.Center),
                    color = c.textSecondary,
                    fontSize = 18.sp,
                )
                !listening.value -> SearchExamples(s)
            }
        }
    }
}

/** 검색 전 — 말해 볼 만한 예시와 음성 안내. */
@Composable
private fun SearchExamples(s: SearchStrings) {
    val c = NuruTheme.colors
    // Each example text is its own key. keyOf(i) ?: i falls back to the index when no key comes
    // back.
    val keyOf = remember(s) { HubSearchItemsKey({ it }, s.examples) }
    val typeOf = remember(s) { HubSearchItemsContentType(HubSearchItemsKeyDefault, s.examples) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(Space.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(count = s.examples.size, key = { i -> keyOf(i) ?: i }, contentType = typeOf) { i ->
            Text(s.examples[i], color = c.textSecondary, fontSize = 20.sp, textAlign = TextAlign.Center)
        }
        // The privacy note is added as the last item, after all the examples.
        item {
            Text(
                s.privacy,
                modifier = Modifier.padding(top = Space.lg),
                color = c.textDisabled,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun VoiceLine(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(top = Space.sm),
        color = color,
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 음성 검색 버튼 — 듣는 동안 음량만큼 커지는 파동 고리([MicVisualRule])를 두른다. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MicCta(
    label: String,
    stateText: String?,
    state: MicVisualState,
    level: Float,
    dimmed: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val c = NuruTheme.colors
    // While the microphone is blocked, both the button and its rings use the disabled colour.
    val fill = if (dimmed) c.textDisabled else c.brandRed
    val transition = rememberInfiniteTransition(label = "mic")
    // phase runs from 0 to 1 linearly over PULSE_PERIOD_MS and then starts again, driving every
    // ring.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(MicVisualRule.PULSE_PERIOD_MS, easing = LinearEasing)),
        label = "micPhase",
    )
    Box(contentAlignment = Alignment.Center) {
        // The rings are drawn only in the Prompting and Listening states. They are drawn before
        // the Row, so they sit behind the button.
        if (state != MicVisualState.Idle) {
            for (i in 0 until MicVisualRule.RING_COUNT) {
                // Each ring gets its own phase derived from the shared phase and its index i.
                val p = MicVisualRule.ringPhase(phase, i)
                // matchParentSize sizes each ring to the Box, which the button Row defines.
                // Scaling then grows the ring beyond the button's outline.
                Box(
                    Modifier
                        .matchParentSize()
                        .graphicsLayer {
                            // The scale depends on the ring's phase and the current mic level, and
                            // the alpha depends on the phase only.
                            val scale = MicVisualRule.ringScale(p, level)
                            scaleX = scale
                            scaleY = scale
                            alpha = MicVisualRule.ringAlpha(p)
                        }
                        .background(fill, RoundedCornerShape(Radius.pill)),
                )
            }
        }
        // combinedClickable gives the button separate handlers for a tap and a long press.
        Row(
            modifier = Modifier
                .height(MicVisualRule.BUTTON_HEIGHT_DP.dp)
                .clip(RoundedCornerShape(Radius.pill))
                .background(fill)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = MicVisualRule.PAD_H_DP.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MicGlyph(Modifier.size(MicVisualRule.ICON_DP.dp), c.textOnBrand)
            Spacer(Modifier.width(MicVisualRule.ICON_TEXT_GAP_DP.dp))
            // The state text replaces the label while prompting or listening. maxLines = 1 keeps
            // the button's height fixed.
            Text(
                stateText ?: label,
                color = c.textOnBrand,
                fontSize = MicVisualRule.TEXT_SP.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** 마이크 모양 — 몸통, 받침 호, 기둥. */
@Composable
private fun MicGlyph(modifier: Modifier, color: Color) {
    // The glyph is drawn in proportions of the canvas size. For a 24-pixel square, the stroke is
    // about 2.2, the body is about 9.1 wide and 13.4 tall, and it is centred at the top.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.09f
        val bodyW = w * 0.38f
        val bodyH = h * 0.56f
        drawRoundRect(
            color = color,
            topLeft = Offset((w - bodyW) / 2f, 0f),
            size = Size(bodyW, bodyH),
            cornerRadius = CornerRadius(bodyW / 2f, bodyW / 2f),
        )
        val arcW = w * 0.66f
        // Angle 0 is at three o'clock and a positive sweep runs clockwise, so 0 to 180 draws the
        // lower half. Its lowest point sits at 0.22h + 0.5h = 0.72h.
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset((w - arcW) / 2f, h * 0.22f),
            size = Size(arcW, h * 0.5f),
            style = Stroke(width = stroke),
        )
        // The stem starts at 0.72h, where the arc bottoms out, and runs to 0.94h. There a base
        // line spans 32% to 68% of the width.
        drawLine(color, Offset(w / 2f, h * 0.72f), Offset(w / 2f, h * 0.94f), strokeWidth = stroke)
        drawLine(color, Offset(w * 0.32f, h * 0.94f), Offset(w * 0.68f, h * 0.94f), strokeWidth = stroke)
    }
}

/** Compose 의 LocalContext 를 감싼 ContextWrapper 를 벗겨 Activity 를 찾는다. */
private fun Context.findActivity(): Activity {
    var ctx: Context = this
    // The loop follows baseContext through wrapper contexts. Any context that is neither an
    // Activity nor a ContextWrapper ends it with an error.
    while (ctx !is Activity) {
        ctx = (ctx as? ContextWrapper)?.baseContext ?: error("검색 화면은 Activity 안에서만 열린다")
    }
    return ctx
}
