package kr.co.selraria.order.feature.search

/** Matches [query] against the catalog entries in [src] via [SearchMatcher]. */
internal fun hubSearchFound(
    src: List<SearchItem>,
    query: String,
    lang: String,
): List<SearchHit> =
    SearchMatcher.search(src, query, lang, 6)
