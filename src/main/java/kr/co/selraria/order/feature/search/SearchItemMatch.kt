/*
 * Binds one segment's search inputs to SearchMatcher.matchItem so that items.mapNotNull scores
 * each item and drops the ones that do not match.
 */
package kr.co.selraria.order.feature.search

import kotlin.jvm.internal.Ref

class SearchItemMatch(
    val lang: String,
    val normalized: String,
    val best: Ref.ObjectRef<Int>,
    val query: CategoryAliases.Query,
    val taken: Set<String>,
    val segment: SearchSegment,
    val tokens: Set<String>,
) : (SearchItem) -> SearchHit? {
  /**
   * Every call may raise best, which all items of the segment share, so it ends up holding the
   * segment's top name score.
   */
  override operator fun invoke(it: SearchItem): SearchHit? =
      SearchMatcher.matchItem(lang, normalized, best, query, taken, segment, tokens, it)
}
