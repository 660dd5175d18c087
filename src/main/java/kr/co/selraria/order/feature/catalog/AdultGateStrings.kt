/*
 * Holds the localized copy for the age-19 password gate on locked catalog items, and a companion
 * factory that picks one set by language tag. The tag is matched by prefix against four languages,
 * and any unmatched tag gets the Korean set.
 */
package kr.co.selraria.order.feature.catalog

/**
 * 19금 게이트 UI 카피.
 */
data class AdultGateStrings(
    val title: String,
    val body: String,
    val prompt: String,
    val wrong: String,
    val footer: String,
    val cancel: String,
    val delete: String,
    /** 잠긴 19금 상품 타일의 서브라벨 */
    val lockedLabel: String,
    /** 잠긴 상태에서의 추가 버튼 라벨 */
    val unlockToAdd: String
) {
    companion object {
        /**
         * Tags are tested in order and the first matching branch wins. Prefix checks are
         * case-sensitive, so "en-US" gets English but "EN" falls through to Korean.
         */
        fun forLang(lang: String): AdultGateStrings = when {
            // Arguments are positional, so each set must follow the constructor order: title,
            // body, prompt, wrong, footer, cancel, delete, lockedLabel, unlockToAdd.
            lang.startsWith("en") -> AdultGateStrings(
                "Age verification (19+)",
                "This product is only available to customers aged 19 or older.",
                "Enter the 4-digit password",
                "Incorrect password. Please try again.",
                "For the password, please contact us via Inquiries. We'll share it after verifying your age.",
                "Cancel", "Delete",
                "19+ · Tap to verify",
                "Enter password to add"
            )
            lang.startsWith("ja") -> AdultGateStrings(
                "年齢確認（19歳以上）",
                "満19歳以上の方のみご購入いただける商品です。",
                "4桁のパスワードを入力してください",
                "パスワードが違います。もう一度入力してください。",
                "パスワードは、お問い合わせから年齢確認のうえご案内します。",
                "キャンセル", "削除",
                "19歳以上・タップして確認",
                "パスワード入力後に追加できます"
            )
            // This branch must stay above the plain "zh" branch, because "zh-TW" also starts with
            // "zh" and would otherwise get Simplified text. Both checks here ignore case, so
            // "zh-hant-HK" also lands here.
            lang.equals("zh-TW", ignoreCase = true) || lang.startsWith("zh-Hant", true) -> AdultGateStrings(
                "年齡確認（滿19歲）",
                "本商品僅限滿19歲以上的顧客購買。",
                "請輸入4位數密碼",
                "密碼錯誤，請重新輸入。",
                "密碼請透過諮詢完成認證後詢問，我們會為您說明。",
                "取消", "刪除",
                "滿19歲 · 點擊確認",
                "輸入密碼後即可加入"
            )
            // The remaining Chinese tags, such as "zh-CN" or "zh-Hans", get Simplified Chinese.
            lang.startsWith("zh") -> AdultGateStrings(
                "年龄确认（满19岁）",
                "本商品仅限满19岁以上的顾客购买。",
                "请输入4位数密码",
                "密码错误，请重新输入。",
                "密码请通过咨询完成认证后询问，我们会为您说明。",
                "取消", "删除",
                "满19岁 · 点击确认",
                "输入密码后即可加入"
            )
            else -> AdultGateStrings(
                "만 19세 이상 확인",
                "만 19세 이상만 구매할 수 있는 상품입니다.",
                "비밀번호 4자리를 입력해 주세요",
                "비밀번호가 맞지 않습니다. 다시 입력해 주세요.",
                "비밀번호는 문의사항 통해 인증후 물어봐주시면 안내해드립니다.",
                "취소", "지우기",
                "19세 이상 · 눌러서 확인",
                "비밀번호 입력 후 담을 수 있어요"
            )
        }
    }
}
