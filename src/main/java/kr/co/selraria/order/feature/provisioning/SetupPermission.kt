package kr.co.selraria.order.feature.provisioning

// 셋업에 필요한 권한 항목.
enum class SetupPermission { Accessibility, HomeLauncher, Overlay }
