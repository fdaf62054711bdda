/*
 * Shows a user's reward tasks as rows with name, reward, deadline and an action button whose click
 * depends on the task status. For an active task, the click reloads the task from the database on
 * the IO dispatcher, marks it finished, and then rebuilds the task list on the main thread through
 * setupTaskList. For a finished task, a child owner only gets a waiting toast, while any other
 * owner, including a null one, opens the confirm dialog.
 */
package com.example.childmoney

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.example.childmoney.db.UserEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskRewardAdapter(
    private val tasks: List<RewardTask>,
    private val fragment: GoalFragment,
    private val uid: String,
    private val root: View,
    private val ownerUser: UserEntity?
) : RecyclerView.Adapter<GoalFragment.TaskViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalFragment.TaskViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reward_task, parent, false)
        return GoalFragment.TaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: GoalFragment.TaskViewHolder, position: Int) {
        val task = tasks[position]
        holder.tvTitle.text = task.name
        holder.tvReward.text = fragment.getString(R.string.task_reward_format, task.reward)

        val sdf = java.text.SimpleDateFormat("M月d日截止", java.util.Locale.CHINA)
        // The deadline is treated as epoch milliseconds and converted through java.util.Date.
        holder.tvDeadline.text = sdf.format(java.util.Date(task.deadline))

        if (task.status == DatabaseHelper.TASK_STATUS_ACTIVE) {
            holder.btnAction.text = fragment.getString(R.string.task_confirm_wait)
            holder.btnAction.setBackgroundColor(android.graphics.Color.parseColor("#FFB300"))
            holder.btnAction.setOnClickListener {
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    // Re-reading the active list means a task that is no longer active is left
                    // unchanged, but the list refresh below still runs either way.
                    val currentActive = fragment.db.taskDao().getActiveTasks(uid)
                    val originalTask = currentActive.find { it.id == task.id }
                    if (originalTask != null) {
                        // Marks the task done: status 1, updated_at now, and sync_state set
                        // to 1.
                        fragment.db.taskDao().update(originalTask.copy(status = DatabaseHelper.TASK_STATUS_FINISHED, updated_at = System.currentTimeMillis(), sync_state = 1))
                    }
                    // The code switches back to the main thread because setupTaskList works with
                    // views under root.
                    withContext(Dispatchers.Main) { fragment.setupTaskList(root) }
                }
            }
        } else if (task.status == DatabaseHelper.TASK_STATUS_FINISHED) {
            holder.btnAction.text = fragment.getString(R.string.task_confirm_wait)
            holder.btnAction.setBackgroundColor(android.graphics.Color.parseColor("#FFB300"))
            holder.btnAction.setOnClickListener {
                // Only an owner whose role is exactly "child" is blocked; a null ownerUser falls
                // through to the confirm dialog.
                if (ownerUser?.role == "child") {
                    android.widget.Toast.makeText(fragment.requireContext(), fragment.getString(R.string.task_confirm_wait_parent), android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    fragment.showConfirmTaskDialog(task, root)
                }
            }
        }
    }

    override fun getItemCount() = tasks.size
}
