package kr.co.selraria.order.feature.search

import kotlin.comparisons.compareValues

/** [SearchHit]를 점수 높은 순으로 정렬한다. */
class SearchHitScoreComparator : Comparator<SearchHit> {
  /**
   * Comparing b to a puts the highest score first; ties return zero.
   */
  override fun compare(a: SearchHit, b: SearchHit): Int = compareValues(b.score, a.score)
}
