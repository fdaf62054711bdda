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
        type = DatabaseHelper.TYPE_INCOME,
        amount = task.reward,
        tag = "任务奖励",
        note = "完成任务: ${task.name}",
        timestamp = System.currentTimeMillis()
    )
    // Paid only while the task is still waiting, so a second confirm books nothing more. The check
    // and the writes are one transaction, so two quick taps cannot both pass the check.
    db.runInTransaction {
        val taskRecord = db.taskDao().getActiveTasks(uid).find { it.id == task.id }
        taskRecord?.let {
            db.transactionDao().insert(transaction)
            db.taskDao().update(it.copy(status = DatabaseHelper.TASK_STATUS_CONFIRMED, updated_at = System.currentTimeMillis(), sync_state = 1))
        }
    }

    // Runs after the status update, so the task just marked 2 is already stored when cleanup runs.
    dbHelper.cleanupHistoryTasks(uid)

    withContext(Dispatchers.Main) {
        setupTaskList(root)
        dialog.dismiss()
        Toast.makeText(requireContext(), getString(R.string.task_reward_issued), Toast.LENGTH_SHORT).show()
    }
}
