package kr.co.selraria.order.feature.search

import kotlin.comparisons.compareValues

/** Map 항목을 키 길이가 긴 순으로 정렬한다. */
class ExtractQuantityComparator<T> : Comparator<T> {
  /**
   * Comparing b to a puts longer keys first; equal lengths tie.
   */
  override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<String, String>).key.length,
      (a as Map.Entry<String, String>).key.length)
}
