package kr.co.selraria.order.feature.search

import kotlin.comparisons.compareValues

/** 문자열을 길이가 긴 순으로 정렬한다. */
class SearchSegmentLengthComparator<T> : Comparator<T> {
  /**
   * Comparing b to a gives descending length; equal lengths tie.
   */
  override fun compare(a: T, b: T): Int = compareValues((b as String).length, (a as String).length)
}
