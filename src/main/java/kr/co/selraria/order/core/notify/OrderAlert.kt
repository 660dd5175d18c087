package kr.co.selraria.order.core.notify

/**
 * 표시할 주문 상태 알림 한 건. [seq] 는 알림마다 1씩 커지므로 같은 주문·상태가 다시 와도
 * 새 알림과 이전 알림이 같지 않다(해제 CAS 와 토스트 타이머 재시작에 쓰인다).
 */
data class OrderAlert(
    val orderNumber: String,
    val status: String,
    val prepMinutes: Int?,
    val seq: Long,
)
