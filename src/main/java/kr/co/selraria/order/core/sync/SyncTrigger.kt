package kr.co.selraria.order.core.sync

/**
 * 동기화를 일으킨 계기. wire = ack 의 syncType 으로 서버에 가는 문자열.
 */
enum class SyncTrigger(val wire: String) {
    /**
     * Wire values leave the app in the ack and are independent of the constant names.
     */
    BOOT("boot"),
    FCM("fcm"),
    AD_IDLE("ad_idle"),
    RECONNECT("reconnect"),
    MANUAL("manual"),
}
