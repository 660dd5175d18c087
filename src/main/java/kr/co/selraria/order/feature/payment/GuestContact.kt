package kr.co.selraria.order.feature.payment

/** 게스트 연락처: 번호, 번호 종류, 동의한 약관 버전. */
data class GuestContact(
    val phone: String = "",
    val kind: GuestPhoneKind = GuestPhoneKind.PERSONAL,
    val consentVersion: String? = null,
)
