package kr.co.selraria.order.feature.search

import kotlin.jvm.internal.Ref

class SearchMatcherLambda1(
    val text: String,
    val normalized: String,
    val ref: Ref.ObjectRef<*>,
    val query: CategoryAliases.Query,
    val ids: Set<*>,
    val segment: SearchSegment,
    val tokens: Set<*>,
) : (Any?) -> Any? {
  /**
   * Each element must be a SearchItem, otherwise the cast throws ClassCastException.
   */
  override operator fun invoke(it: Any?): Any? =
      SearchMatcher.matchItem(text, normalized, ref, query, ids, segment, tokens,
          it as SearchItem)
}
