/*
 * Opens a bottom-sheet confirmation for redeeming a goal, unless the goal's owner has the child
 * role. In that case only a short toast asks them to wait for a parent. Confirm launches
 * redeemGoal on the IO dispatcher in the fragment's lifecycle scope, and Cancel just dismisses.
 */
package com.example.childmoney

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.childmoney.db.UserEntity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun GoalFragment.redeemGoalDialogContent(
    ownerUser: UserEntity?,
    goal: Goal,
    uid: String,
    root: View
) {
    // A null owner does not count as a child, so the dialog still opens.
    if (ownerUser?.role == "child") {
        Toast.makeText(requireContext(), getString(R.string.redeem_wait_parent), Toast.LENGTH_SHORT)
            .show()
        return
    }
    val dialog = BottomSheetDialog(requireContext())
    val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_redeem_goal, null)
    dialog.setContentView(dialogView)
    dialogView.findViewById<TextView>(R.id.tvGoalName).text = goal.name
    // Locale.CHINA keeps a dot as the decimal separator, so 12.5 shows as ¥12.50.
    dialogView.findViewById<TextView>(R.id.tvGoalAmount).text =
        String.format(Locale.CHINA, "¥%.2f", goal.targetAmount)
    dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
    dialogView.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
        // The dialog is passed along so that redeemGoal can dismiss it on the main thread after
        // the write and refresh.
        lifecycleScope.launch(Dispatchers.IO) { redeemGoal(uid, goal, root, dialog) }
    }
    dialog.show()
}
