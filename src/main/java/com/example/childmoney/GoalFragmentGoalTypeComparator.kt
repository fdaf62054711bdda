/*
 * Sorts goals by ascending type, so type 0 goals come first.
 */
package com.example.childmoney

import kotlin.comparisons.compareValues

class GoalTypeComparator : Comparator<Goal> {
    override fun compare(left: Goal, right: Goal): Int = compareValues(left.type, right.type)
}
