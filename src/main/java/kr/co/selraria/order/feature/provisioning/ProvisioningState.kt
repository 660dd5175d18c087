/*
 * Lists every state of the provisioning flow as singleton objects, so a when over
 * ProvisioningState can be exhaustive.
 */
package kr.co.selraria.order.feature.provisioning

internal sealed interface ProvisioningState {
    data object Idle : ProvisioningState
    data object Checking : ProvisioningState
    data object Registered : ProvisioningState
    data object NotRegistered : ProvisioningState
    data object NetworkError : ProvisioningState
    // 등록됐던 단말의 등록이 폐기됨
    data object Revoked : ProvisioningState
}
