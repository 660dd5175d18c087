package kr.co.selraria.order.feature.agent

/**
 * 입력기(IME) 상태 한 줄 — heartbeat 진단 detail에 싣는다.
 * [reportProvider]는 화면(MainActivity)이 설정하고, 진단 로그가 읽는다.
 */
object ImeReport {
    /**
     * Volatile because the screen sets it on one thread and the diagnostics read it on another.
     */
    @Volatile
    var reportProvider: (() -> String)? = null

    /**
     * 예: `ime=com.google.android.inputmethod.latin langs=ko,en-US cur=ko`.
     * 입력기 id는 패키지 부분만 쓴다. 읽지 못한 값은 `?`, 빈 현재 언어는 `-`.
     */
    fun report(imeId: String?, languages: List<String>?, current: String?): String {
        // Example: `com.foo/.Ime` becomes `com.foo`. A null or blank id becomes `?`.
        val ime = imeId?.substringBefore('/')?.takeIf { it.isNotBlank() } ?: "?"
        // A null list gives `?`. A list with only blank entries gives `-`.
        val langs = languages?.filter { it.isNotBlank() }?.distinct()?.joinToString(",")?.ifEmpty { "-" } ?: "?"
        // A null language gives `?`. An empty or blank one gives `-`.
        val cur = current?.ifBlank { "-" } ?: "?"
        return "ime=$ime langs=$langs cur=$cur"
    }
}
