package kr.co.selraria.order.core.notice

import kr.co.selraria.order.core.network.SiteNotice

/**
 * 한 번의 폴링 가져오기 결과 — ETag 조건부 GET.
 *  - [Fresh]: 새 목록 + 응답 ETag(있으면 다음 요청에 전달)
 *  - [NotModified]: 변경 없음, 마지막 목록 유지
 *  - 예외: 마지막-성공 목록 유지([NoticeRefresher] catch)
 */
sealed interface NoticeFetch {
    /**
     * A null etag keeps the previously stored ETag for the next request, so the server gets none
     * only before the first one arrives.
     */
    data class Fresh(val list: List<SiteNotice>, val etag: String?) : NoticeFetch
    data object NotModified : NoticeFetch
}
