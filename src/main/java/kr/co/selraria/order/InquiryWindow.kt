/*
 * Shows the inquiry dialog and the answer-arrived popup. Inquiries from the view model and the
 * locally-read set from InquiryAlertCenter are split into three views: answered cards (oldest
 * first), waiting cards (newest first) and the ids still unread. The send lambda guards the input,
 * then launches sendInquiry with the remembered state holders, and each success bumps sentCount,
 * which scrolls the window back to the top. The view model is told whether the window is visible
 * (from the lifecycle) and whether the answer area is on screen, and both are reported before
 * answers are marked read. The popup is driven only by InquiryAlertCenter.current.
 */
package kr.co.selraria.order

import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import kr.co.selraria.order.core.design.NuruTheme
import kr.co.selraria.order.core.design.RelativeTime
import kr.co.selraria.order.core.design.component.BadgeTone
import kr.co.selraria.order.core.design.component.NuruBadge
import kr.co.selraria.order.core.design.component.NuruDialog
import kr.co.selraria.order.core.design.component.PrimaryCta
import kr.co.selraria.order.core.design.component.SecondaryCta
import kr.co.selraria.order.core.network.RoomInquiry
import kr.co.selraria.order.core.notify.InquiryAlertCenter
import kr.co.selraria.order.core.notify.InquiryAnswerPolicy
import kr.co.selraria.order.feature.inquiry.AnsweredInquiry
import kr.co.selraria.order.feature.inquiry.GlobalLayoutListenerDisposer
import kr.co.selraria.order.feature.inquiry.ImeComposition
import kr.co.selraria.order.feature.inquiry.ImeLanguage
import kr.co.selraria.order.feature.inquiry.InquiryAnswersLayout
import kr.co.selraria.order.feature.inquiry.ScrollToTopCollector
import kr.co.selraria.order.feature.inquiry.sendInquiry

/** 문의 주제: 서버로 보내는 값 → (문구 키, ko 폴백). 첫 항목이 기본 선택. */
private val INQUIRY_TOPICS = listOf(
    "general" to ("kiosk.inquiry.topicGeneral" to "일반 문의"),
    "order" to ("kiosk.inquiry.topicOrder" to "주문·배달 문의"),
    "adult" to ("kiosk.inquiry.topicAdult" to "성인 인증 문의"),
)

/** 주제 값의 표시 문구. 목록에 없는 값은 그대로 보여 준다. */
private fun topicLabel(topic: String, t: (String, String) -> String): String =
    INQUIRY_TOPICS.firstOrNull { it.first == topic }?.second?.let { (key, fb) -> t(key, fb) } ?: topic

/**
 * 문의 창(허브 위에 뜨는 창).
 *
 * - 주제 선택 + 본문 입력 → 전송. 실패하면 입력과 선택을 그대로 두고 실패 안내를 보인다.
 * - 답변 대기 중인 문의와, 답변이 달린 문의(오래된 것 → 최근 것, 최근 두 장이 보이고 그 위는 스크롤).
 * - 창이 떠 있고 답변 영역이 보이면 답변을 읽음 처리한다(판정은 [InquiryAnswerPolicy]).
 * - 키보드로 본문을 쓰는 동안에는 답변 영역을 접어 입력란을 넓힌다.
 *
 * 열릴 때 목록을 새로 받고([OpenInquiriesAction]), 닫히면 허브 탭을 잠시 막고 창 상태를 지운다
 * ([InquiryWindowDisposable]).
 */
@Composable
internal fun InquiryWindow(
    vm: RoomOrderViewModel,
    lang: String,
    t: (String, String) -> String,
    onClose: () -> Unit,
) {
    // Every new list recomputes answered, waiting and unreadIds, and restarts the mark-visible
    // effect below.
    val inquiries by vm.inquiries.collectAsState()
    // Passed to InquiryAnswerPolicy.isUnreadAnswer and unreadAnswersCount, so reading an answer on
    // this device removes its badge even before the list changes.
    val locallyRead by InquiryAlertCenter.locallyRead.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on vm, so the same instance survives recompositions and is the one sendInquiry calls
    // through onSend.
    val submit = remember(vm) { SubmitInquiryAction(vm) }

    // Holds the server value of the topic, not its label; it starts on the first entry and is
    // reset to it after a successful send.
    val selectedTopic = remember { mutableStateOf(INQUIRY_TOPICS.first().first) }
    // These are passed to sendInquiry as MutableState holders rather than values, so that call can
    // write body, sending and failed directly.
    val body = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Cleared when the next send starts, so the warning notice lasts only until the user retries.
    val failed = remember { mutableStateOf(false) }
    // Counts successful sends; each new value scrolls the window back to the top notice.
    val sentCount = remember { mutableIntStateOf(0) }
    // Focus and IME visibility are tracked separately and combined by
    // ImeComposition.inquiryWritingMode below.
    var bodyFocused by remember { mutableStateOf(false) }
    var imeOpen by remember { mutableStateOf(false) }

    // 창이 보이는 동안만 읽음 처리되도록 lifecycle 에 맞춰 창 표시 상태를 알린다.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registers when the lifecycle owner or view model changes; the old observer is handed to
    // InquiryWindowDisposable for that effect's disposal.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Visibility is set before marking, so the read pass runs while the window already
                // counts as shown.
                Lifecycle.Event.ON_RESUME -> {
                    vm.setInquiryWindowVisible(true)
                    vm.markVisibleAnswersRead()
                }
                // Pausing only reports the window hidden; the dialog stays composed and is
                // reported visible again on the next resume.
                Lifecycle.Event.ON_PAUSE -> vm.setInquiryWindowVisible(false)
                else -> Unit
            }
        }
        // Reported at once; if the lifecycle is already resumed, adding the observer also delivers
        // ON_RESUME to it, which marks the visible answers read.
        vm.setInquiryWindowVisible(true)
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's dispose result, with the owner, the observer and vm this effect
        // registered.
        InquiryWindowDisposable(lifecycleOwner, observer, vm)
    }
    // 열릴 때 목록을 새로 받고 보이는 답변을 읽음 처리한다.
    LaunchedEffect(vm) { OpenInquiriesAction(vm)(this) }
    // 창이 떠 있는 동안 새 답변이 오면 그것도 읽음 처리한다.
    LaunchedEffect(inquiries) { MarkVisibleAnswersAction(vm)(this) }

    // IME 가 열렸는지 — 창의 뷰에서 레이아웃이 바뀔 때마다 인셋을 읽는다.
    val view = LocalView.current
    // Keyed on the hosting view, so the listener is registered once per view and handed to
    // GlobalLayoutListenerDisposer with it.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // A global layout pass follows the keyboard opening or closing; missing root insets
            // count as closed, because null == true is false.
            imeOpen = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        GlobalLayoutListenerDisposer(view, listener)
    }
    // While this is true, answersShown is false and the answer section folds away.
    val writing = ImeComposition.inquiryWritingMode(bodyFocused, imeOpen)

    // A missing answerBody becomes an empty string via orEmpty, so every card has a String answer;
    // InquiryAnswersLayout.oldestFirst decides the final order.
    val answered = remember(inquiries) {
        InquiryAnswersLayout.oldestFirst(
            inquiries.filter { InquiryAnswerPolicy.hasAnswer(it) }
                .map { AnsweredInquiry(it.id, it.body, it.answerBody.orEmpty(), it.createdAt) },
        )
    }
    // Newest first: inquiries created at 100 and 200 are shown as 200, then 100.
    val waiting = remember(inquiries) {
        inquiries.filter { !InquiryAnswerPolicy.hasAnswer(it) }.sortedByDescending { it.createdAt }
    }
    // Recomputed whenever either the list or the locally-read set changes; only used to place the
    // "new" badge on answer cards.
    val unreadIds = remember(inquiries, locallyRead) {
        inquiries.filter { InquiryAnswerPolicy.isUnreadAnswer(it, locallyRead) }.map { it.id }.toSet()
    }
    // produceState starts at 0 and fills in the count right after, so the section title can show
    // the plain "답변" for one frame before the count appears.
    val unread by produceState(0, inquiries, locallyRead) { value = unreadAnswersCount(inquiries, locallyRead) }
    // False both when nothing is answered and while the user types, so the view model is never
    // told answers are shown when they are folded.
    val answersShown = answered.isNotEmpty() && !writing
    // Sent on every flip, including the first composition, so the view model always knows the
    // current value.
    LaunchedEffect(answersShown) { vm.setInquiryAnswersShown(answersShown) }

    val windowScroll = rememberScrollState()
    // snapshotFlow also emits the starting 0, so ScrollToTopCollector sees that value as well as
    // every later increment.
    LaunchedEffect(windowScroll) {
        snapshotFlow { sentCount.intValue }.collect(ScrollToTopCollector(windowScroll))
    }

    // Shared by the send button and the keyboard's Send action, so both paths go through the same
    // guard.
    val send: () -> Unit = send@{
        // Blocks a second send while one is in flight and ignores whitespace-only bodies, matching
        // the send button's enabled rule.
        if (sending.value || body.value.isBlank()) return@send
        // Set before the coroutine starts, so the topic chips, text field and button are disabled
        // on this very recomposition.
        sending.value = true
        failed.value = false
        // The coroutine belongs to the composition scope and is cancelled if the dialog leaves
        // composition mid-send.
        scope.launch {
            // On success, onSent clears the body, resets the topic and increments sentCount; the
            // holders let sendInquiry update sending and failed itself.
            sendInquiry(
                onSend = { topic, text -> submit(topic, text) },
                onSent = {
                    body.value = ""
                    selectedTopic.value = INQUIRY_TOPICS.first().first
                    sentCount.intValue += 1
                },
                selectedTopic = selectedTopic,
                body = body,
                sending = sending,
                failed = failed,
            )
        }
    }

    NuruDialog(
        title = t("kiosk.inquiry.title", "문의하기"),
        onDismiss = onClose,
        width = 760.dp,
    ) {
        // The height cap with verticalScroll makes the whole form and both lists scroll together
        // inside at most 680dp.
        Column(
            Modifier
                .heightIn(max = 680.dp)
                .verticalScroll(windowScroll)
                .padding(horizontal = 24.dp, vertical = 18.dp),
        ) {
            // Shown after at least one success and hidden while a later attempt has failed, so the
            // success and warning notices never appear together.
            if (sentCount.intValue > 0 && !failed.value) {
                Notice(t("kiosk.inquiry.sent", "문의가 접수되었습니다. 답변이 오면 이 창에서 확인할 수 있어요."), NuruTheme.colors.statusSuccess)
            }
            if (failed.value) {
                Notice(t("kiosk.inquiry.failed", "문의를 보내지 못했습니다. 잠시 후 다시 시도해 주세요."), NuruTheme.colors.statusWarning)
            }

            // 주제 선택
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 6.dp)) {
                // The chips ignore clicks while sending, so the topic cannot change under an
                // in-flight request.
                INQUIRY_TOPICS.forEach { (topic, label) ->
                    val selected = selectedTopic.value == topic
                    // The label is resolved through t with the Korean fallback from
                    // INQUIRY_TOPICS.
                    Text(
                        text = t(label.first, label.second),
                        color = if (selected) NuruTheme.colors.brandRedOnSurface else NuruTheme.colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .border(if (selected) 2.dp else 1.dp, if (selected) NuruTheme.colors.brandRed else NuruTheme.colors.borderSubtle, RoundedCornerShape(12.dp))
                            .background(if (selected) NuruTheme.colors.brandRedSubtle else NuruTheme.colors.surfaceCard)
                            .clickable(enabled = !sending.value) { selectedTopic.value = topic }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
            }

            // 본문
            OutlinedTextField(
                value = body.value,
                onValueChange = { body.value = it },
                enabled = !sending.value,
                placeholder = { Text(t("kiosk.inquiry.bodyHint", "문의하실 내용을 적어 주세요")) },
                minLines = 3,
                maxLines = 6,
                keyboardOptions = KeyboardOptions(
                    imeAction = if (ImeComposition.inquirySendFromKeyboard(lang)) ImeAction.Send else ImeAction.Default,
                    hintLocales = ImeLanguage.hintFor(lang),
                ),
                keyboardActions = KeyboardActions(onSend = { send() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .onFocusChanged { bodyFocused = it.isFocused },
            )
            // The weights 1 and 1.4 split the row width roughly 42% to 58% (1/2.4 and 1.4/2.4)
            // after the 12dp gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) {
                SecondaryCta(t("kiosk.common.close", "닫기"), onClose, Modifier.weight(1f))
                Box(Modifier.weight(1.4f), contentAlignment = Alignment.Center) {
                    // The enabled rule repeats the guard inside send, so the button is greyed out
                    // exactly when a tap would do nothing.
                    PrimaryCta(
                        t("kiosk.inquiry.send", "문의 보내기"),
                        send,
                        Modifier.fillMaxWidth(),
                        enabled = !sending.value && body.value.isNotBlank(),
                    )
                    // Drawn on top of the button, centred by the Box, only while a send is in
                    // flight.
                    if (sending.value) CircularProgressIndicator(color = NuruTheme.colors.textOnBrand, strokeWidth = 3.dp, modifier = Modifier.height(28.dp))
                }
            }

            // 답변 대기 중
            if (waiting.isNotEmpty()) {
                SectionTitle(t("kiosk.inquiry.waiting", "답변 대기 중"))
                // One card per waiting inquiry, in the newest-first order computed above.
                waiting.forEach { i -> WaitingCard(i, t) }
            }

            // 답변이 달린 문의 — 키보드로 쓰는 동안은 접는다.
            if (answersShown) {
                // The translated text must contain a %d for String.format; for example 2 unread
                // gives "답변 (새 답변 2건)".
                SectionTitle(
                    if (unread > 0) String.format(t("kiosk.inquiry.answersNew", "답변 (새 답변 %d건)"), unread)
                    else t("kiosk.inquiry.answers", "답변"),
                )
                // unreadIds only decides badges; the cards come from answered, so waiting
                // inquiries never appear here.
                AnswersSection(answered, unreadIds, t)
            }
        }
    }
}

/**
 * 문의 답변 알림 팝업. [InquiryAlertCenter.current] 가 있을 때만 뜬다.
 * [나중에]는 알림만 닫고, [확인하기]는 알림을 닫고 [onView](문의 창 열기)를 부른다.
 */
@Composable
internal fun InquiryAnswerPopup(
    onView: () -> Unit,
    t: (String, String) -> String,
) {
    val alert by InquiryAlertCenter.current.collectAsState()
    // With no current alert the composable emits nothing, so calling it unconditionally is
    // harmless.
    val current = alert ?: return
    // Dismissing from outside the dialog clears the same alert as "나중에".
    NuruDialog(
        title = t("kiosk.inquiry.answerArrived", "문의하신 내용에 답변이 도착했습니다"),
        onDismiss = { InquiryAlertCenter.dismiss(current) },
        width = 560.dp,
    ) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 20.dp)) {
            // Long answers are cut at four lines; the full text is in the inquiry window.
            Text(
                text = current.answerBody,
                color = NuruTheme.colors.textBody,
                fontSize = 16.sp,
                maxLines = 4,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            ) {
                // Only clears this alert; the answer stays unread until the window shows it.
                SecondaryCta(t("kiosk.inquiry.answerLater", "나중에"), { InquiryAlertCenter.dismiss(current) }, Modifier.weight(1f))
                PrimaryCta(
                    t("kiosk.inquiry.answerView", "확인하기"),
                    {
                        // The alert is dismissed before onView, so it is not left showing once the
                        // window opens.
                        InquiryAlertCenter.dismiss(current)
                        onView()
                    },
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * The first padding is outer spacing below the note; the clip, background and second padding shape
 * the coloured box itself.
 */
@Composable
private fun Notice(text: String, color: androidx.compose.ui.graphics.Color) {
    Text(
        text = text,
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(NuruTheme.colors.surfacePage)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/**
 * Top padding 22dp separates a section from the form or the list above it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = NuruTheme.colors.textPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(top = 22.dp, bottom = 8.dp),
    )
}

/**
 * Shows the topic label, an optional relative time and the inquiry text, with no answer part.
 */
@Composable
private fun WaitingCard(inquiry: RoomInquiry, t: (String, String) -> String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, NuruTheme.colors.borderSubtle, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unknown topic values fall back to the raw server string via topicLabel.
            Text(topicLabel(inquiry.topic, t), color = NuruTheme.colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The time is read from the wall clock during composition, so the label changes only
            // when the card recomposes; a null label is simply omitted.
            RelativeTime.label(inquiry.createdAt, System.currentTimeMillis(), t)?.let {
                Text(it, color = NuruTheme.colors.textSecondary, fontSize = 13.sp)
            }
        }
        // The inquiry body is shown in full, with no line limit.
        Text(inquiry.body, color = NuruTheme.colors.textPrimary, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * 답변 카드 목록(오래된 것 위, 최근 것 아래). 카드가 [InquiryAnswersLayout.VISIBLE_CARDS] 장을
 * 넘으면 최근 두 장 높이만큼만 보이고 그 안에서 스크롤하며, 처음에는 맨 아래(최근)에 둔다.
 */
@Composable
private fun AnswersSection(answers: List<AnsweredInquiry>, unreadIds: Set<String>, t: (String, String) -> String) {
    // Measured card heights in pixels, keyed by inquiry id and kept across recompositions; each
    // onSizeChanged writes here and triggers a new viewport calculation.
    val heights = remember { mutableStateMapOf<String, Int>() }
    // Cards not measured yet count as 0; a null result means no height bound, so the column grows
    // with its content.
    val viewportPx = InquiryAnswersLayout.viewportHeightPx(answers.map { heights[it.id] ?: 0 })
    // The inner scroll is remembered separately from the window scroll, so scrolling answers does
    // not move the form.
    val inner = rememberScrollState()
    // Keeps the newest cards in view whenever the list or the viewport changes.
    LaunchedEffect(answers.size, viewportPx) {
        // Runs again when the card count or the measured viewport changes, and jumps to maxValue,
        // the bottom where the newest card is.
        if (InquiryAnswersLayout.scrollsInside(answers.size)) inner.scrollTo(inner.maxValue)
    }
    val density = LocalDensity.current
    // The pixel height is converted to dp with the current density before fixing the column
    // height; scrolling is added only in the bounded case.
    val bounded = if (viewportPx != null) Modifier.height(with(density) { viewportPx.toDp() }).verticalScroll(inner) else Modifier
    Column(Modifier.fillMaxWidth().then(bounded)) {
        // Each card's measured height includes its 8dp bottom padding, because onSizeChanged sits
        // before that padding.
        answers.forEach { a ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { heights[a.id] = it.height }
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NuruTheme.colors.surfacePage)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The guest's question is shown muted above the answer, with the badge kept at
                    // the row's end by the weighted text.
                    Text(a.body, color = NuruTheme.colors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The badge depends only on unreadIds, so it disappears once that set is
                    // recomputed without this id.
                    if (a.id in unreadIds) NuruBadge(text = t("kiosk.inquiry.new", "새 답변"), tone = BadgeTone.Brand)
                }
                // The answer text, which is an empty string when the server sent none.
                Text(a.answer, color = NuruTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
