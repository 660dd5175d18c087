package kr.co.selraria.order.feature.payment

// 자동 결제 취소 후 처리 결과.
sealed interface CancelSubmit {
    // 복구 완료.
    data object Done : CancelSubmit
    // 일시 실패 — 나중에 재시도한다.
    data class RetryLater(val reason: String) : CancelSubmit
    // 복구 실패 — 수동 확인 필요.
    data class Stranded(val reason: String) : CancelSubmit
}
