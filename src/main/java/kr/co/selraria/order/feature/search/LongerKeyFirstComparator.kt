package kr.co.selraria.order.feature.search

import kotlin.comparisons.compareValues

/** Map 항목을 키 길이가 긴 순으로 정렬한다. */
class LongerKeyFirstComparator : Comparator<Map.Entry<String, String>> {
  /**
   * Comparing b to a puts longer keys first; equal lengths tie.
   */
  override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int =
      compareValues(b.key.length, a.key.length)
}
