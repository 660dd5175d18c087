package kr.co.selraria.order.core.design

/** 사용자에게 보여줄 주문 진행 분류. */
enum class OrderProgress {
    /**
     * Unknown status codes also land here, not only received and preparing.
     */
    Preparing,
    Underway,
    Finished,
}
