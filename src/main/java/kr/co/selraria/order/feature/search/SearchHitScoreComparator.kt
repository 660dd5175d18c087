package kr.co.selraria.order.feature.search

import kotlin.comparisons.compareValues

/** [SearchHit]를 점수 높은 순으로 정렬한다. */
class SearchHitScoreComparator<T> : Comparator<T> {
  /**
   * Comparing b to a puts the highest score first; ties return zero.
   */
  override fun compare(a: T, b: T): Int = compareValues((b as SearchHit).score, (a as SearchHit).score)
}
