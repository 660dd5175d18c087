package kr.co.selraria.order.core.sync

/** `/versions` 의 엔티티 한 축: 서버 version 과, 보낸 로컬 version 대비 변경 여부. */
data class VersionInfo(
    val version: Long,
    val hasUpdate: Boolean,
)
