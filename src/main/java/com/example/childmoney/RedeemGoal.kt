package com.example.childmoney

import android.view.View
import android.widget.Toast
import com.example.childmoney.db.TransactionEntity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The expense is booked only while the goal is still unredeemed, so a second confirm books nothing.
 */
internal suspend fun GoalFragment.redeemGoal(uid: String, goal: Goal, root: View, dialog: BottomSheetDialog) {
    val tx = TransactionEntity(user_id = uid, family_id = dbHelper.getFamilyIdForUser(uid), type = DatabaseHelper.TYPE_EXPENSE, amount = goal.targetAmount, tag = "心愿达成", note = "兑现心愿: ${goal.name}", timestamp = System.currentTimeMillis())
    // 标记心愿为已兑现 (check and writes in one transaction, so two quick taps redeem once)
    db.runInTransaction {
        db.goalDao().getGoalById(goal.id)?.takeIf { it.status == 0 }?.let { g ->
            db.transactionDao().insert(tx)
            db.goalDao().update(g.copy(status = 1, completed_at = System.currentTimeMillis(), updated_at = System.currentTimeMillis(), sync_state = 1))
        }
    }
    dbHelper.cleanupRedeemedGoals(uid)
    // The UI updates run on Main only after every write above has finished.
    withContext(Dispatchers.Main) { internalRefresh(root); dialog.dismiss(); Toast.makeText(requireContext(), getString(R.string.redeem_success_msg), Toast.LENGTH_LONG).show() }
}
