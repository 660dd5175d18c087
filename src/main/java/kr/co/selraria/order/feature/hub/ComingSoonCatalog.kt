/*
 * Supplies fixed, five-language lists of upcoming services for the hub tiles, chosen by tile key.
 * itemsFor maps a key to one of six private lists, and two keys share the concierge list. Each
 * list is built once, when the object is first initialised, from item calls. Each item call turns
 * five (name, note) pairs into two maps keyed by the same locale tags. Lookups return the same
 * list instance on each call rather than a fresh copy.
 */
package kr.co.selraria.order.feature.hub

/**
 * The "planned" menu for the in-room hub tiles.
 *
 * Each tile key maps to a fixed, localised list of upcoming services that is
 * read locally; nothing here touches the network.
 */
object ComingSoonCatalog {
    /**
     * The rows for [tileKey], in display order, or an empty list for an
     * unknown or missing key.
     */
    fun itemsFor(tileKey: String?): List<ComingSoonItem> = when (tileKey) {
        "kmedical" -> medical
        "kbeauty" -> beauty
        "concierge" -> concierge
        "ticket" -> ticket
        "taxi" -> taxi
        "taxrefund" -> taxRefund
        // Room service shares the concierge list.
        "roomservice" -> concierge
        else -> emptyList()
    }

    /**
     * Four concierge rows, returned for both "concierge" and "roomservice", so any change here
     * shows on both tiles. Although declared after itemsFor, this and the other lists are
     * initialised with the object before itemsFor can run.
     */
    private val concierge = listOf(
        item(
            "수건 · 어메니티 추가" to "평균 8분",
            "Extra towels & amenities" to "About 8 minutes",
            "タオル・アメニティ追加" to "平均8分",
            "加送毛巾·洗漱用品" to "平均8分钟",
            "加送毛巾·盥洗用品" to "平均8分鐘",
        ),
        item(
            "하우스키핑 요청" to "원하는 시간 지정",
            "Housekeeping request" to "Pick a time that suits you",
            "ハウスキーピング依頼" to "ご希望の時間を指定",
            "客房清洁请求" to "可指定时间",
            "客房清潔請求" to "可指定時間",
        ),
        item(
            "짐 보관 · 픽업" to "체크아웃 후 20:00까지",
            "Luggage storage & pickup" to "Until 20:00 after checkout",
            "荷物預かり・受取" to "チェックアウト後20:00まで",
            "行李寄存·取件" to "退房后至20:00",
            "行李寄存·取件" to "退房後至20:00",
        ),
        item(
            "모닝콜 예약" to "객실 전화로 발신",
            "Wake-up call" to "Rings your room phone",
            "モーニングコール予約" to "客室電話へ発信",
            "叫醒服务预约" to "拨打客房电话",
            "喚醒服務預約" to "撥打客房電話",
        ),
    )

    /**
     * Four rows returned for the "ticket" key, in the order written here. Each row holds a show or
     * event type with a location or schedule note, and the pairs for all five languages must stay
     * in the same order as item's parameters.
     */
    private val ticket = listOf(
        item(
            "난타 · 점프 넌버벌" to "명동 전용관 도보 6분",
            "Nanta & Jump non-verbal shows" to "6 min walk, Myeongdong theater",
            "ナンタ・ジャンプ ノンバーバル" to "明洞専用館 徒歩6分",
            "乱打秀·跳跃 无对白演出" to "明洞专用剧场 步行6分钟",
            "亂打秀·跳躍 無對白演出" to "明洞專用劇場 步行6分鐘",
        ),
        item(
            "뮤지컬 · 콘서트" to "한국어 · 영어 자막 표기",
            "Musicals & concerts" to "Korean and English subtitles noted",
            "ミュージカル・コンサート" to "韓国語・英語字幕の表記あり",
            "音乐剧·演唱会" to "标注韩语·英语字幕",
            "音樂劇·演唱會" to "標註韓語·英語字幕",
        ),
        item(
            "프로야구 관람" to "잠실 · 고척 셔틀 연계",
            "Baseball games" to "Shuttle to Jamsil & Gocheok",
            "プロ野球観戦" to "蚕室・高尺シャトル連携",
            "职业棒球观赛" to "蚕室·高尺班车接驳",
            "職業棒球觀賽" to "蠶室·高尺接駁車",
        ),
        item(
            "K-POP 팬 투어" to "주 3회 출발",
            "K-POP fan tours" to "Departs 3 times a week",
            "K-POPファンツアー" to "週3回出発",
            "K-POP 粉丝之旅" to "每周发团3次",
            "K-POP 粉絲之旅" to "每週發團3次",
        ),
    )

    /**
     * Three rows for the "kbeauty" key. The last row's note ties the duty-free price to a passport
     * check on departure, and the same condition is repeated in each of the five languages.
     */
    private val beauty = listOf(
        item(
            "스킨케어" to "세럼 · 크림 · 마스크",
            "Skincare" to "Serums, creams, masks",
            "スキンケア" to "美容液・クリーム・マスク",
            "护肤" to "精华·面霜·面膜",
            "護膚" to "精華·面霜·面膜",
        ),
        item(
            "메이크업" to "베이스 · 립 · 아이",
            "Makeup" to "Base, lip, eye",
            "メイクアップ" to "ベース・リップ・アイ",
            "彩妆" to "底妆·唇部·眼部",
            "彩妝" to "底妝·唇部·眼部",
        ),
        item(
            "면세가 적용" to "출국 시 여권 확인 후 확정",
            "Duty-free pricing" to "Confirmed with your passport on departure",
            "免税価格" to "出国時にパスポート確認のうえ確定",
            "免税价" to "离境时凭护照确认",
            "免稅價" to "離境時憑護照確認",
        ),
    )

    /**
     * Four rows for the "kmedical" key. The note on the last row lists the interpreter languages,
     * and it is translated into each locale rather than left in one language.
     */
    private val medical = listOf(
        item(
            "안과 · 시력교정" to "라식 · 라섹 · 검진",
            "Eye care & vision correction" to "LASIK, LASEK, check-ups",
            "眼科・視力矯正" to "レーシック・ラセック・検診",
            "眼科·视力矫正" to "全飞秒·准分子·检查",
            "眼科·視力矯正" to "全飛秒·準分子·檢查",
        ),
        item(
            "치과" to "스케일링 · 미백 · 임플란트",
            "Dental" to "Scaling, whitening, implants",
            "歯科" to "スケーリング・ホワイトニング・インプラント",
            "牙科" to "洗牙·美白·种植牙",
            "牙科" to "洗牙·美白·植牙",
        ),
        item(
            "피부과 · 미용시술" to "호텔 인근 제휴 병원",
            "Dermatology & aesthetics" to "Partner clinics near the hotel",
            "皮膚科・美容施術" to "ホテル近隣の提携病院",
            "皮肤科·医美" to "酒店周边合作医院",
            "皮膚科·醫美" to "飯店周邊合作醫院",
        ),
        item(
            "통역 동행" to "영어 · 일본어 · 중국어",
            "Interpreter escort" to "English, Japanese, Chinese",
            "通訳同行" to "英語・日本語・中国語",
            "翻译陪同" to "英语·日语·汉语",
            "翻譯陪同" to "英語·日語·漢語",
        ),
    )

    /**
     * Three rows for the "taxi" key. The capacity limits in the second row's note (6 people, 4
     * suitcases) are repeated as digits in each language, so a change must be made in all five
     * strings.
     */
    private val taxi = listOf(
        item(
            "인천공항 · 김포공항" to "고정 요금 · 통행료 포함",
            "Incheon & Gimpo airports" to "Flat fare, tolls included",
            "仁川空港・金浦空港" to "定額運賃・通行料込み",
            "仁川机场·金浦机场" to "固定车资·含过路费",
            "仁川機場·金浦機場" to "固定車資·含過路費",
        ),
        item(
            "리무진 · 모범택시" to "최대 6인 · 캐리어 4개",
            "Limousine & premium taxi" to "Up to 6 people, 4 suitcases",
            "リムジン・模範タクシー" to "最大6名・スーツケース4個",
            "豪华轿车·模范出租车" to "最多6人·4件行李",
            "豪華轎車·模範計程車" to "最多6人·4件行李",
        ),
        item(
            "체크아웃 시간 예약" to "출발 시각 지정",
            "Book for checkout time" to "Choose your departure time",
            "チェックアウト時間の予約" to "出発時刻を指定",
            "预约退房时间用车" to "可指定出发时间",
            "預約退房時間用車" to "可指定出發時間",
        ),
    )

    /**
     * Three rows for the "taxrefund" key, which is all lower case and differs from this property's
     * name.
     */
    private val taxRefund = listOf(
        item(
            "영수증 등록" to "카메라로 촬영하면 자동 인식",
            "Register receipts" to "Scan with the camera",
            "レシート登録" to "カメラで撮ると自動読み取り",
            "登记小票" to "用相机拍摄自动识别",
            "登記收據" to "用相機拍攝自動辨識",
        ),
        item(
            "환급 예상액 확인" to "체크아웃 전까지 등록",
            "See your estimated refund" to "Register before checkout",
            "還付予想額の確認" to "チェックアウトまでに登録",
            "查看预计退税额" to "退房前完成登记",
            "查看預計退稅額" to "退房前完成登記",
        ),
        item(
            "공항 수령 안내" to "출국 심사 전 카운터",
            "Airport pickup guide" to "Counter before departure control",
            "空港受取のご案内" to "出国審査前のカウンター",
            "机场领取指引" to "出境审查前柜台",
            "機場領取指引" to "出境審查前櫃檯",
        ),
    )

    /**
     * Arguments are positional: the first pair fills "ko", then "en", "ja", "zh-CN" and "zh-TW",
     * so passing them in another order would file text under the wrong locale. Each pair's first
     * string goes to nameI18n and its second to noteI18n under the same tag. For example, "Dental"
     * to "Scaling, whitening, implants" gives nameI18n["en"] = "Dental" and noteI18n["en"] =
     * "Scaling, whitening, implants". Both maps end up with the same five keys.
     */
    private fun item(
        ko: Pair<String, String>,
        en: Pair<String, String>,
        ja: Pair<String, String>,
        zhCn: Pair<String, String>,
        zhTw: Pair<String, String>,
    ): ComingSoonItem = ComingSoonItem(
        nameI18n = mapOf(
            "ko" to ko.first, "en" to en.first, "ja" to ja.first,
            "zh-CN" to zhCn.first, "zh-TW" to zhTw.first,
        ),
        noteI18n = mapOf(
            "ko" to ko.second, "en" to en.second, "ja" to ja.second,
            "zh-CN" to zhCn.second, "zh-TW" to zhTw.second,
        ),
    )
}
