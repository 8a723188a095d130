/*
 * Compares two items cast to Pillar by ascending position; any non-Pillar argument throws
 * ClassCastException.
 */
package com.ralnerel.hybrid.classes

import com.ralnerel.hybrid.models.Pillar
import kotlin.comparisons.compareValues

/**
 * Orders Pillars by their position
 */
class PillarPositionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Pillar).position, (b as Pillar).position)
}
