/*
 * Reacts to a deleted goal by showing a toast, reloading the data and then closing the dialog.
 */
package com.example.childmoney

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

internal suspend fun GoalFragment.onGoalDeleted(dialog: AlertDialog) {
    Toast.makeText(requireContext(), getString(R.string.goal_deleted_msg), Toast.LENGTH_SHORT).show()
    refreshData()
    dialog.dismiss()
}
