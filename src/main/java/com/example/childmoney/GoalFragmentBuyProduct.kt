/*
 * Handles buying an investment product. The buy is refused when ten investments are already active
 * or the balance is too low. Otherwise it stores an investment record and an expense of the same
 * amount. It then switches to the main thread to close the dialog and refresh the management list.
 */
package com.example.childmoney

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.childmoney.db.InvestmentEntity
import com.example.childmoney.db.TransactionEntity
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoalFragment.buyProduct(uid: String, amount: Double, product: InvestmentProduct, dialog: AlertDialog, root: View) {
    // Check limits
    val activeInvestments = db.investmentDao().getActiveInvestments(uid)
    // The tenth active investment blocks the next buy, so at most ten can run at once.
    if (activeInvestments.size >= 10) {
        withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "最多只能同时进行10个投资哦", Toast.LENGTH_SHORT).show() }
        return
    }

    // A null balance counts as 0.0, and a buy equal to the whole balance still passes.
    val balance = db.transactionDao().getBalanceAt(uid, System.currentTimeMillis()) ?: 0.0
    if (amount > balance) {
         withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "余额不足", Toast.LENGTH_SHORT).show() }
         return
    }

    val cal = Calendar.getInstance()
    val startTime = cal.timeInMillis
    // The unit picks the calendar field: 0 is days, 1 weeks, 2 months and 3 years, so unit 2 with
    // duration 3 ends three months later. Any other unit leaves the end time equal to the start
    // time.
    when(product.unit) {
        0 -> cal.add(Calendar.DAY_OF_YEAR, product.duration)
        1 -> cal.add(Calendar.WEEK_OF_YEAR, product.duration)
        2 -> cal.add(Calendar.MONTH, product.duration)
        3 -> cal.add(Calendar.YEAR, product.duration)
    }
    val endTime = cal.timeInMillis

    val record = InvestmentEntity(
        user_id = uid,
        family_id = dbHelper.getFamilyIdForUser(uid),
        product_id = product.id,
        amount = amount,
        start_time = startTime,
        end_time = endTime,
        status = 0,
        updated_at = System.currentTimeMillis(),
        sync_state = 1
    )
    db.investmentDao().insert(record)
    // The subscription leaves the balance as an expense; the principal comes back at maturity.
    db.transactionDao().insert(TransactionEntity(user_id = uid, family_id = record.family_id, type = DatabaseHelper.TYPE_EXPENSE, amount = amount, timestamp = startTime, tag = "理财申购", note = "申购理财产品: ${product.name}"))
    
    // The dialog and list are only touched on the main thread, after both rows are written.
    withContext(Dispatchers.Main) {
        dialog.dismiss()
        Toast.makeText(requireContext(), getString(R.string.investment_buy_success), Toast.LENGTH_SHORT).show()
        setupManagementList(root)
    }
}
