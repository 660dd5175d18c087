package kr.co.selraria.order.feature.agent

/**
 * 재부팅 명령 마커 저장소([RebootPolicy.Marker]). 재부팅 요청 시 기록하고 부팅 후 판정한다.
 */
interface RebootMarkerStore {
    /** 저장된 마커. 없으면 null. */
    fun load(): RebootPolicy.Marker?

    fun save(marker: RebootPolicy.Marker)

    /**
     * Called once the marker has been judged, so a later start does not judge it again.
     */
    fun clear()
}

/** 프로세스 메모리에만 두는 마커 저장소. 재부팅 뒤에는 남지 않는다. */
class InMemoryRebootMarkerStore : RebootMarkerStore {
    /**
     * Volatile so a marker saved on one thread is seen by load on another.
     */
    @Volatile private var marker: RebootPolicy.Marker? = null

    override fun load(): RebootPolicy.Marker? = marker

    override fun save(marker: RebootPolicy.Marker) {
        this.marker = marker
    }

    override fun clear() {
        marker = null
    }
}
