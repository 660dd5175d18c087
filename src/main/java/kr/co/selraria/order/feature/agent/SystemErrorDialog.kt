/*
 * Holds the owner package and the Korean and English text keywords used to spot and dismiss the
 * system's app-stopped dialog.
 */
package kr.co.selraria.order.feature.agent

object SystemErrorDialog {
    const val OWNER_PACKAGE = "android"
    val TITLE_TEXTS = listOf(
        "중지됨", "중단됨", "계속 중단",
        "keeps stopping", "has stopped", "keeps closing",
    )
    val CLOSE_TEXTS = listOf("앱 닫기", "앱닫기", "Close app", "CLOSE APP", "닫기", "Close")
    /**
     * One text containing any title keyword, ignoring case, is enough. An empty list never
     * matches.
     */
    fun matches(texts: List<String>): Boolean =
        texts.any { t -> TITLE_TEXTS.any { k -> t.contains(k, ignoreCase = true) } }
}
