package kr.co.selraria.order.feature.provisioning

// 어떤 필수 권한이 빠졌는지 계산. 결과는 항상 접근성, 홈 런처, 오버레이 순서.
object SetupPermissions {
    /**
     * An empty list means nothing is missing; each false flag adds exactly one entry.
     */
    fun missing(
        accessibilityEnabled: Boolean,
        isDefaultHome: Boolean,
        canDrawOverlay: Boolean,
    ): List<SetupPermission> = buildList {
        if (!accessibilityEnabled) add(SetupPermission.Accessibility)
        if (!isDefaultHome) add(SetupPermission.HomeLauncher)
        if (!canDrawOverlay) add(SetupPermission.Overlay)
    }
}
