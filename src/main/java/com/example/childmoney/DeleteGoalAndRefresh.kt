/*
 * Deletes the goal by id on the calling dispatcher, then calls onGoalDeleted with the dialog on
 * the main thread.
 */
package com.example.childmoney

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoalFragment.deleteGoalAndRefresh(goal: Goal, dialog: AlertDialog) {
    dbHelper.deleteGoal(goal.id)
    withContext(Dispatchers.Main) {
        onGoalDeleted(dialog)
    }
}
