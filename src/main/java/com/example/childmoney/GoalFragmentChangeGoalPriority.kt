/*
 * Switches to the main dispatcher and reloads the fragment's data by calling refreshData.
 */
package com.example.childmoney

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoalFragment.changeGoalPriority(goal: Goal, newType: Int, newTypeName: String, root: View) = withContext(Dispatchers.Main) {
    refreshData()
}
