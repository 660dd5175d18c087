package kr.co.selraria.order.feature.diagnostics

/**
 * 어디서든 [DiagnosticLog]에 접근하기 위한 단순 보관소.
 *
 * 로거를 등록해두면 DI 그래프를 거치지 않는 경로에서도 로그를 기록할 수 있다.
 * 등록 전에는 null이므로 호출부는 null 방어한다.
 */
object DiagnosticsHolder {
    /**
     * Volatile makes registration visible across threads; copy to a local before null-checking.
     */
    @Volatile var current: DiagnosticLog? = null
}
