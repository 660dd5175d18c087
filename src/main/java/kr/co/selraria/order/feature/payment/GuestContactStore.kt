package kr.co.selraria.order.feature.payment

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 개인정보처리방침 동의 버전 */
const val PRIVACY_POLICY_VERSION = "v1"

/**
 * 비로그인(결제손님) 플로우의 전화번호·동의 홀더.
 * 지속 저장 안 함 — 메모리에만 보관하며, 싱글톤이라 화면 간 같은 값을 공유한다.
 */
@Singleton
class GuestContactStore @Inject constructor() {
    private val _state = MutableStateFlow(GuestContact())
    val state: StateFlow<GuestContact> = _state

    fun setPhone(phone: String, kind: GuestPhoneKind) {
        // Replacing the number clears the recorded consent, so consent must be given again for the
        // new number.
        _state.value = GuestContact(phone = phone, kind = kind, consentVersion = null) // 번호 변경 = 재동의
    }

    /** 약관 동의 버전을 기록. 번호가 없으면 무시 */
    fun agree(version: String) {
        // Consent with no number is dropped, so calling agree() before setPhone() has no effect.
        if (_state.value.phone.isBlank()) return
        _state.value = _state.value.copy(consentVersion = version)
    }

    /** 철회 = 동의 버전만 무효화(번호·종류는 유지) */
    fun withdrawConsent() {
        _state.value = _state.value.copy(consentVersion = null)
    }

    fun clear() {
        _state.value = GuestContact()
    }
}
