package com.example.childmoney

import android.view.View
import android.widget.Toast
import com.example.childmoney.db.TransactionEntity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoalFragment.confirmTask(uid: String, task: RewardTask, root: View, dialog: BottomSheetDialog) {
    val transaction = TransactionEntity(
        user_id = uid,
        family_id = dbHelper.getFamilyIdForUser(uid),
        type = 0,
        amount = task.reward,
        tag = "任务奖励",
        note = "完成任务: ${task.name}",
        timestamp = System.currentTimeMillis()
    )
    // The reward is inserted as type 0 even when no active task matches the id below. In that case
    // only the status update is skipped.
    db.transactionDao().insert(transaction)

    val taskRecord = db.taskDao().getActiveTasks(uid).find { it.id == task.id }
    taskRecord?.let {
        db.taskDao().update(it.copy(status = 2, updated_at = System.currentTimeMillis(), sync_state = 1))
    }

    // Runs after the status update, so the task just marked 2 is already stored when cleanup runs.
    dbHelper.cleanupHistoryTasks(uid)

    withContext(Dispatchers.Main) {
        setupTaskList(root)
        dialog.dismiss()
        Toast.makeText(requireContext(), getString(R.string.task_reward_issued), Toast.LENGTH_SHORT).show()
    }
}
