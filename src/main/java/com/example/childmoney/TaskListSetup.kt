/*
 * Fills in the task progress header and attaches adapters to the active and completed task lists.
 * Progress counts every history task, while the completed list only shows historyTasksForList.
 */
package com.example.childmoney

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.childmoney.db.UserEntity

internal fun GoalFragment.setupTaskListViews(
    allHistoryTasks: List<RewardTask>,
    tasks: List<RewardTask>,
    root: View,
    uid: String,
    ownerUser: UserEntity?,
    historyTasksForList: List<RewardTask>
) {
    val completedCount = allHistoryTasks.size
    val activeCount = tasks.size
    val totalCount = completedCount + activeCount
    root.findViewById<TextView>(R.id.tvTaskProgressRatio)?.let {
        it.text = getString(R.string.task_progress_format, completedCount, totalCount)
    }
    root.findViewById<ProgressBar>(R.id.pbWeeklyTasks)?.apply {
        // The max is at least 1, so an empty task set (0 of 0) still gives the bar a valid range.
        max = totalCount.coerceAtLeast(1)
        progress = completedCount
    }
    rvTasks.adapter = TaskRewardAdapter(tasks, this, uid, root, ownerUser)
    rvCompletedTasks.adapter = HistoryTaskAdapter(historyTasksForList, this)
}
