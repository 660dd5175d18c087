package kr.co.selraria.order.feature.search

import kotlin.comparisons.compareValues

/** 문자열을 길이가 긴 순으로 정렬한다. */
class LongerWordFirstComparator : Comparator<String> {
  /**
   * Comparing b to a gives descending length; equal lengths tie.
   */
  override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
