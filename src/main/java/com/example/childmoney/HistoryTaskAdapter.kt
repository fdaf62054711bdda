/*
 * Binds completed reward tasks into history rows. Each row inflates item_reward_history, and
 * binding fills in the task name, a plus-style reward and the finish date. Rows are read by
 * position from the given list, which the adapter never changes, so the item count is always that
 * list's size.
 */
package com.example.childmoney

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class HistoryTaskAdapter(
    private val historyTasksForList: List<RewardTask>,
    private val fragment: GoalFragment
) : RecyclerView.Adapter<GoalFragment.HistoryTaskViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalFragment.HistoryTaskViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reward_history, parent, false)
        return GoalFragment.HistoryTaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: GoalFragment.HistoryTaskViewHolder, position: Int) {
        val task = historyTasksForList[position]
        holder.tvTitle.text = task.name
        holder.tvReward.text = fragment.getString(R.string.task_reward_plus_format, task.reward)

        // A new formatter is made on each bind, so no SimpleDateFormat instance is shared between
        // rows.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
        // The finish-time label is filled from completedAt, formatted as yyyy-MM-dd.
        holder.tvTime.text = fragment.getString(R.string.task_finish_time_format, sdf.format(java.util.Date(task.completedAt)))
    }

    override fun getItemCount() = historyTasksForList.size
}
