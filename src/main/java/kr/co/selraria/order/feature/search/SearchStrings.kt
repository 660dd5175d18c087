/*
 * Holds every piece of user-facing text the search screen shows: the input prompt, the empty-state
 * examples, card buttons, item status labels and the messages for each voice-input outcome. Each
 * field is one finished string for one language, so the screen shows it as is and builds nothing
 * at run time. The companion's forLang turns a language code into one complete bundle. There are
 * four bundles: English, Japanese, Chinese and a Korean default. Any new field must be filled in
 * all four constructor calls, or the code stops compiling.
 */
package kr.co.selraria.order.feature.search

/**
 * User-facing copy for the search screen, keyed by UI language.
 */
data class SearchStrings(
    val placeholder: String,      // faded input prompt
    val examples: List<String>,   // centre empty-state examples
    val listening: String,        // shown while listening
    val privacy: String,          // one-line Google audio disclosure under the mic
    val typeInstead: String,      // shown when voice recognition is unavailable — names the fallback
    val noResult: String,
    val add: String,             // card CTA
    val added: String,           // card CTA after a successful add — brief "added to cart" feedback
    val adultDetail: String,
    val soldOut: String,
    val closed: String,
    val clear: String,           // input-clear affordance
    val mic: String,             // input mic button label
    val promptWait: String,      // asks the user to speak after the prompt beep
    // Voice-failure copy
    val voiceFailed: String,     // generic recognition failure
    val timeoutNoSpeech: String, // timed out with nothing heard — suggests a retry
    val timeoutPartial: String,  // timed out but DID hear something
    val micDenied: String,             // user denied the RECORD_AUDIO runtime request — suggests typing
    val micBlocked: String             // permission is permanently denied — points to Settings
) {
    /**
     * Gives the only shown way to get an instance. forLang builds a new SearchStrings on each call
     * and keeps nothing, so a caller that wants one stable object across recompositions or
     * configuration changes should hold on to the result.
     */
    companion object {
        /**
         * Checks the code's prefix in a fixed order (en, ja, zh), and the first match wins. Any
         * other code falls to the Korean bundle, including an empty string, "ko", "fr" and
         * upper-case forms such as "EN-us", because startsWith is case-sensitive. For example,
         * "en-GB" gives English, "ja" gives Japanese and "zh-TW" gives the Chinese bundle.
         */
        fun forLang(lang: String): SearchStrings = when {
            // The English bundle has two short examples, while the Korean default has an example
            // with several items and one with an explicit search word. micBlocked in every bundle
            // keeps the app's Korean-script name inside the Settings path, which likely matches
            // the label the device shows under Apps.
            lang.startsWith("en") -> SearchStrings(
                placeholder = "What do you need?",
                examples = listOf(
                    "Try saying — \"Two Coca-Cola\"",
                    "Try saying — \"Honey Butter Chip\""
                ),
                listening = "Listening…",
                privacy = "Your voice is converted to text by Google. Nothing is recorded.",
                typeInstead = "Voice recognition isn't available on this device. Please type to search.",
                noResult = "No results found",
                add = "Add",
                added = "Added ✓",
                adultDetail = "Details (19+)",
                soldOut = "Sold out",
                closed = "Closed",
                clear = "Clear",
                mic = "Voice search",
                promptWait = "Please speak after the beep.",
                voiceFailed = "Sorry, I didn't catch that. Tap the mic and try again, or type to search.",
                timeoutNoSpeech = "I couldn't hear anything. Tap the mic again or type to search.",
                timeoutPartial = "Showing results for what I heard.",
                micDenied = "Allow the microphone to use voice search. You can also type to search.",
                micBlocked = "Microphone access is turned off. Please ask staff to turn it on in Settings > Apps > 누르GO > Permissions."
            )
            // The Japanese bundle keeps the same field meanings. adultDetail spells out that age
            // 19 or over is being confirmed, and closed uses the "in preparation" wording rather
            // than a literal "closed".
            lang.startsWith("ja") -> SearchStrings(
                placeholder = "何をお探しですか？",
                examples = listOf(
                    "こう話してみてください — 「コーラふたつ」",
                    "こう話してみてください — 「ハニーバターチップ」"
                ),
                listening = "聞いています…",
                privacy = "音声はGoogleで文字に変換されます。録音は保存されません。",
                typeInstead = "この端末では音声認識が使えません。文字で検索してください。",
                noResult = "検索結果がありません",
                add = "追加",
                added = "追加済み ✓",
                adultDetail = "詳細（19歳以上確認）",
                soldOut = "売り切れ",
                closed = "準備中",
                clear = "クリア",
                mic = "音声検索",
                promptWait = "ピーという音のあとにお話しください。",
                voiceFailed = "うまく聞き取れませんでした。もう一度マイクを押して話すか、文字で検索してください。",
                timeoutNoSpeech = "声が聞こえませんでした。もう一度マイクを押すか、文字で検索してください。",
                timeoutPartial = "聞き取れた言葉で検索しました。",
                micDenied = "音声検索にはマイクの許可が必要です。文字でも検索できます。",
                micBlocked = "マイクの権限がオフになっています。スタッフに［設定］>［アプリ］>［누르GO］>［権限］でマイクをオンにするよう依頼してください。"
            )
            // The Chinese bundle is written in simplified characters. Since only the "zh" prefix
            // is checked, every Chinese variant or region code gets this same text.
            lang.startsWith("zh") -> SearchStrings(
                placeholder = "您需要什么？",
                examples = listOf(
                    "试着说 — “两个可乐”",
                    "试着说 — “蜂蜜黄油薯片”"
                ),
                listening = "正在听…",
                privacy = "语音由 Google 转换为文字，不会保存录音。",
                typeInstead = "此设备无法使用语音识别，请输入文字搜索。",
                noResult = "没有搜索结果",
                add = "加入",
                added = "已加入 ✓",
                adultDetail = "详情（19岁以上）",
                soldOut = "售罄",
                closed = "休息中",
                clear = "清除",
                mic = "语音搜索",
                promptWait = "请在“哔”声后说话。",
                voiceFailed = "没有听清楚。请再按一次麦克风说话，或输入文字搜索。",
                timeoutNoSpeech = "没有听到声音。请再按一次麦克风，或输入文字搜索。",
                timeoutPartial = "已用听到的内容搜索。",
                micDenied = "需要允许麦克风才能使用语音搜索，也可以输入文字搜索。",
                micBlocked = "麦克风权限已关闭。请联系工作人员在“设置 > 应用 > 누르GO > 权限”中开启麦克风。"
            )
            else -> SearchStrings(
                placeholder = "무엇이 필요하세요?",
                examples = listOf(
                    "이렇게 말해보세요 — '코카콜라 하나, 본죽 전복죽 2개'",
                    "이렇게 말해보세요 — '허니버터칩 검색'"
                ),
                listening = "듣고 있어요…",
                privacy = "음성은 구글에서 글자로 바꿉니다. 녹음은 저장하지 않아요.",
                typeInstead = "이 기기에서는 음성 인식을 쓸 수 없어요. 글자로 검색해 주세요.",
                noResult = "검색 결과가 없습니다",
                add = "담기",
                added = "담음 ✓",
                adultDetail = "상세(19세 확인)",
                soldOut = "품절",
                closed = "준비 중",
                clear = "지우기",
                mic = "음성 검색",
                promptWait = "삐 소리 후 말씀해 주세요.",
                voiceFailed = "잘 알아듣지 못했어요. 마이크를 다시 누르고 말씀하시거나 글자로 검색해 주세요.",
                timeoutNoSpeech = "말씀이 들리지 않았어요. 마이크를 다시 누르거나 글자로 검색해 주세요.",
                timeoutPartial = "들은 말로 검색했어요.",
                micDenied = "마이크를 허용해야 음성 검색을 쓸 수 있어요. 글자로도 검색할 수 있어요.",
                micBlocked = "마이크 권한이 꺼져 있어요. 직원에게 설정 > 앱 > 누르GO > 권한에서 마이크를 켜 달라고 해 주세요."
            )
        }
    }
}
