package kr.co.selraria.order.feature.diagnostics

/** Android/Compose 세부 사항 없이 컨텍스트를 읽는 경계. 비-PII만 반환한다. */
interface DiagnosticContextPort {
    /**
     * All DiagnosticContext fields are nullable, so consumers must accept partial snapshots.
     */
    fun snapshot(): DiagnosticContext
}
