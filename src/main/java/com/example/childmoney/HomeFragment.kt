/*
 * Drives the home screen: a balance and investment total, this month's income and expense, the
 * five most recent transactions, and a task banner that rotates on a timer. onCreateView binds the
 * views and listeners. Each onResume calls refreshData, which reads the shown account and the
 * owner account from shared preferences, then queries the database on the IO dispatcher and writes
 * results on the main thread. Tapping a transaction passes it through editRefusal, then opens a
 * popup that leads to editTransaction or a soft delete followed by a sync push and another
 * refresh.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.childmoney.db.AppDatabase
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View references are nullable and cleared in onDestroyView, so coroutines that finish after the
 * view is gone hit safe calls that do nothing.
 */
class HomeFragment : Fragment() {

    companion object {
        private const val TAG = "HomeFragment"
    }

    /**
     * Assigned in onCreateView before any listener or refresh can reach it.
     */
    private lateinit var db: AppDatabase
    private var adapter: TransactionAdapter? = null
    /**
     * The account whose data is shown, re-read on every refreshData; while null, the four buttons
     * only show a toast and refreshData runs no queries.
     */
    private var currentUserId: String? = null
    /**
     * The signed-in account whose role decides permissions; when null, the lookup uses an empty
     * id.
     */
    private var ownerUserId: String? = null
    private var tvBalance: TextView? = null
    private var tvTotalInvestment: TextView? = null
    private var tvMonthlyIncome: TextView? = null
    private var tvMonthlyExpense: TextView? = null
    
    // 任务导流相关
    private var tvHomeTaskName: TextView? = null
    private var tvHomeTaskReward: TextView? = null
    private var btnHomeGoTask: Button? = null
    private var layoutActions: View? = null
    
    // 任务轮播逻辑
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by updateTasks, which replaces the list and resets the index, and by
     * taskCycleRunnable, which advances the index.
     */
    private var activeTasks = listOf<RewardTask>()
    private var currentTaskIndex = 0
    
    /**
     * Every 5000 ms advances the banner with wrap-around, for example 3 tasks at index 2 gives (2
     * + 1) % 3 = 0. It re-posts itself even with no tasks, so rotation resumes once tasks load,
     * and only removeCallbacks stops it.
     */
    private val taskCycleRunnable = object : Runnable {
        override fun run() {
            if (activeTasks.isNotEmpty()) {
                currentTaskIndex = (currentTaskIndex + 1) % activeTasks.size
                updateTaskBanner()
            }
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView started")
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // An exception here is logged and the inflated view is still returned, with the later
        // setup steps left undone.
        try {
            db = AppDatabase.getDatabase(requireContext())
            initViews(view)
            setupRecyclerView(view)
            setupClickListeners(view)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreateView", e)
        }

        return view
    }

    private fun initViews(view: View) {
        tvBalance = view.findViewById(R.id.tvBalance)
        tvTotalInvestment = view.findViewById(R.id.tvTotalInvestment)
        tvMonthlyIncome = view.findViewById(R.id.tvMonthlyIncome)
        tvMonthlyExpense = view.findViewById(R.id.tvMonthlyExpense)
        
        tvHomeTaskName = view.findViewById(R.id.tvHomeTaskName)
        tvHomeTaskReward = view.findViewById(R.id.tvHomeTaskReward)
        btnHomeGoTask = view.findViewById(R.id.btnHomeGoTask)
        
        layoutActions = view.findViewById(R.id.layoutActions)
    }

    private fun setupRecyclerView(view: View) {
        val rv = view.findViewById<RecyclerView>(R.id.rvRecentTransactions)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts empty and receives rows from updateRecentTransactions; a row tap
        // hands the transaction and its view to showActionPopup.
        adapter = TransactionAdapter(emptyList(), null) { transaction, anchorView ->
            showActionPopup(transaction, anchorView)
        }
        rv.adapter = adapter
    }

    private fun setupClickListeners(view: View) {
        Log.d(TAG, "Setting up click listeners")
        
        // 收入按钮
        view.findViewById<View>(R.id.btnIncome)?.setOnClickListener {
            Log.d(TAG, "btnIncome clicked")
            // Without a shown account there is nothing to record against, so the screen is not
            // opened.
            if (currentUserId == null) {
                Toast.makeText(requireContext(), "请先添加孩子账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), IncomeActivity::class.java))
        }

        // 支出按钮
        view.findViewById<View>(R.id.btnExpense)?.setOnClickListener {
            Log.d(TAG, "btnExpense clicked")
            if (currentUserId == null) {
                Toast.makeText(requireContext(), "请先添加孩子账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), ExpenseActivity::class.java))
        }

        // 查看全部按钮
        view.findViewById<View>(R.id.btnViewAll)?.setOnClickListener {
            if (currentUserId == null) {
                Toast.makeText(requireContext(), "请先添加孩子账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), HistoryActivity::class.java))
        }

        // 首页任务按钮
        btnHomeGoTask?.setOnClickListener {
            if (currentUserId == null) {
                Toast.makeText(requireContext(), "请先添加孩子账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 切换到目标页面
            (activity as? MainActivity)?.let { mainActivity ->
                val goalFrag = GoalFragment()
                val bundle = Bundle().apply { putInt("START_TAB", 1) } // 指定初始 Tab
                goalFrag.arguments = bundle
                mainActivity.switchFragment(goalFrag, "goal")
            }
        }
    }

    /**
     * 显示编辑/删除操作弹窗
     */
    private fun showActionPopup(transaction: Transaction, anchorView: View) {
        // The owner lookup goes to the database, so it runs on IO; the permission check and popup
        // need the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // 检查当前用户角色，如果是子女则禁止编辑或删除
            val owner = db.userDao().getUserById(ownerUserId ?: "")
            withContext(Dispatchers.Main) {
                editRefusal(owner?.role, transaction)?.let { refusal ->
                    Toast.makeText(requireContext(), refusal, Toast.LENGTH_SHORT).show()
                    // Leaves only the withContext block, so no popup is built after a refusal.
                    return@withContext
                }

                val inflater = LayoutInflater.from(requireContext())
                // Passing the fragment root as parent without attaching lets the popup layout's
                // parameters resolve.
                val popupView = inflater.inflate(R.layout.popup_transaction_actions, view as? ViewGroup, false)
                
                val popupWindow = PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
                )
                
                popupWindow.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                // Together with the focusable flag and the transparent background, a touch outside
                // dismisses the popup.
                popupWindow.isOutsideTouchable = true
                popupWindow.elevation = 20f
                
                // 计算弹窗水平居中偏移
                popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // Centres the popup under the row: an anchor 300 px wide and a popup 120 px wide
                // give (300 - 120) / 2 = 90; a popup wider than the anchor gives a negative offset
                // and shifts left.
                val xOffset = (anchorView.width - popupView.measuredWidth) / 2
                
                popupWindow.showAsDropDown(anchorView, xOffset, 0)

                // Each action hands off first and then dismisses the popup.
                popupView.findViewById<View>(R.id.tvEdit).setOnClickListener {
                    handleEdit(transaction)
                    popupWindow.dismiss()
                }

                popupView.findViewById<View>(R.id.tvDelete).setOnClickListener {
                    handleDelete(transaction)
                    popupWindow.dismiss()
                }
            }
        }
    }


    private fun handleEdit(transaction: Transaction) {
        requireContext().editTransaction(transaction)
    }

    private fun handleDelete(transaction: Transaction) {
        // 自定义删除确认弹窗
        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.dialog_confirm_delete_record, view as? ViewGroup, false)
        
        val tvTransTag = dialogView.findViewById<TextView>(R.id.tvTransTag)
        val tvTransAmount = dialogView.findViewById<TextView>(R.id.tvTransAmount)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnDelete = dialogView.findViewById<Button>(R.id.btnDelete)
        
        tvTransTag.text = transaction.tag
        // Expense rows get a minus sign and red, every other type a plus sign and green; an
        // expense of 12.5 shows as "-¥12.50".
        val sign = if (transaction.type == DatabaseHelper.TYPE_EXPENSE) "-" else "+"
        tvTransAmount.text = String.format(Locale.CHINA, "%s¥%.2f", sign, transaction.amount)
        tvTransAmount.setTextColor(if (transaction.type == DatabaseHelper.TYPE_EXPENSE) android.graphics.Color.parseColor("#F44336") else android.graphics.Color.parseColor("#4CAF50"))

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnDelete.setOnClickListener {
            // 执行软删除
            lifecycleScope.launch(Dispatchers.IO) {
                // Reloads the stored row by id because the list item carries only display fields;
                // if no row is found nothing is written, yet the toast and refresh still run.
                val entity = db.transactionDao().getTransactionById(transaction.id)
                entity?.let {
                    // Soft delete. The row is kept and marked with sync_state 2 and a fresh
                    // updated_at, so the sync push carries the deletion instead of the row simply
                    // disappearing locally.
                    val updated = it.copy(updated_at = System.currentTimeMillis(), sync_state = 2)
                    db.transactionDao().update(updated)
                    // The push is scoped to the row's family; a null family becomes an empty id.
                    com.example.childmoney.sync.SupabaseManager.getInstance(requireContext()).pushLocalChanges(updated.family_id ?: "")
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "记录已删除", Toast.LENGTH_SHORT).show()
                    // Runs after the update, so the refreshed list and totals re-read the database
                    // in its changed state.
                    refreshData()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }
    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up records added on the income, expense or history
        // screens; posting the runnable starts rotation.
        refreshData()
        handler.post(taskCycleRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Rotation stops while the fragment is not in the foreground and restarts in onResume.
        handler.removeCallbacks(taskCycleRunnable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Also removed here because the runnable writes to view fields that are cleared just
        // below.
        handler.removeCallbacks(taskCycleRunnable)
        adapter = null
        tvBalance = null
        tvTotalInvestment = null
        tvMonthlyIncome = null
        tvMonthlyExpense = null
        tvHomeTaskName = null
        tvHomeTaskReward = null
        btnHomeGoTask = null
        layoutActions = null
    }

    /**
     * Public so other code can request a reload; it is ignored when the fragment is detached or
     * has no view.
     */
    fun refreshData() {
        // 确保Fragment已attach且视图存在
        if (!isAdded || view == null) return

        // 从SharedPreferences获取当前账号（用于查询数据）
        val sharedPref = context?.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE) ?: return
        currentUserId = sharedPref.getString("current_user_id", null)
        ownerUserId = sharedPref.getString("owner_user_id", null)

        // 如果还没有孩子账号，只显示空状态
        if (currentUserId == null) return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 检查角色以切换按钮显示
                val owner = db.userDao().getUserById(ownerUserId ?: "")
                withContext(Dispatchers.Main) {
                    // Only the role "child" hides the income and expense buttons; an owner not
                    // found in the database leaves them visible.
                    if (owner?.role == "child") {
                        layoutActions?.visibility = View.GONE
                    } else {
                        layoutActions?.visibility = View.VISIBLE
                    }
                }
                
                // The four updates run one after another on IO, and each posts its own results to
                // the main thread; an exception in one skips the rest and is only logged.
                updateBalanceDisplay()
                updateMonthlyStats()
                updateRecentTransactions()
                updateTasks()
            } catch (e: Exception) {
                Log.e(TAG, "Error in refreshData", e)
            }
        }
    }

    private suspend fun updateBalanceDisplay() {
        val userId = currentUserId ?: return
        // Balance is computed up to the current moment; a null result, as with no rows, shows as
        // ¥0.00.
        val currentBalance = db.transactionDao().getBalanceAt(userId, System.currentTimeMillis()) ?: 0.0
        val totalInvestment = db.investmentDao().getTotalInvestmentAmount(userId) ?: 0.0
        withContext(Dispatchers.Main) {
            tvBalance?.text = String.format(Locale.CHINA, "¥%.2f", currentBalance)
            tvTotalInvestment?.text = String.format(Locale.CHINA, "¥%.2f", totalInvestment)
        }
    }

    private suspend fun updateMonthlyStats() {
        val userId = currentUserId ?: return
        val calendar = Calendar.getInstance()
        // Builds the month window from midnight on the 1st of this month to midnight on the 1st of
        // next month: at 14:30 on 15 March, start is 1 March 00:00:00.000 and end is 1 April
        // 00:00:00.000. Calendar.add carries December into January of the next year.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfMonth = calendar.timeInMillis
        calendar.add(Calendar.MONTH, 1)
        val endOfMonth = calendar.timeInMillis

        val income = db.transactionDao().getMonthlyIncome(userId, startOfMonth, endOfMonth) ?: 0.0
        val expense = db.transactionDao().getMonthlyExpense(userId, startOfMonth, endOfMonth) ?: 0.0

        withContext(Dispatchers.Main) {
            tvMonthlyIncome?.text = String.format(Locale.CHINA, "¥%.2f", income)
            tvMonthlyExpense?.text = String.format(Locale.CHINA, "¥%.2f", expense)
        }
    }

    private suspend fun updateRecentTransactions() {
        val userId = currentUserId ?: return
        // Keeps the first five rows in the order the DAO returns them and maps each to the display
        // model, dropping the other columns.
        val transactions = db.transactionDao().getTransactionsByUserId(userId)
            .take(5)
            .map {
                Transaction(
                    id = it.id,
                    type = it.type,
                    amount = it.amount,
                    timestamp = it.timestamp,
                    tag = it.tag,
                    note = it.note
                )
            }
        withContext(Dispatchers.Main) {
            adapter?.updateData(transactions)
        }
    }

    private suspend fun updateTasks() {
        val userId = currentUserId ?: return
        val tasks = db.taskDao().getActiveTasks(userId)
            .filter { it.status == DatabaseHelper.TASK_STATUS_ACTIVE } // 只查待领取的
            .map {
                RewardTask(
                    id = it.id,
                    userId = it.user_id,
                    name = it.name,
                    reward = it.reward,
                    deadline = it.deadline,
                    status = it.status
                )
            }
        
        // The list is replaced before switching threads, and the index is reset on the main thread
        // just before drawing.
        activeTasks = tasks
        
        withContext(Dispatchers.Main) {
            currentTaskIndex = 0
            updateTaskBanner()
        }
    }

    /**
     * With no tasks it shows a resting message and hides the go button; otherwise it shows the
     * task at the current index, and getOrNull leaves the banner unchanged when the index is out
     * of range.
     */
    private fun updateTaskBanner() {
        if (activeTasks.isEmpty()) {
            tvHomeTaskName?.text = "暂时没有新任务"
            tvHomeTaskReward?.text = "表现很棒，休息一下吧"
            btnHomeGoTask?.visibility = View.GONE
        } else {
            val task = activeTasks.getOrNull(currentTaskIndex)
            if (task != null) {
                tvHomeTaskName?.text = task.name
                // Reward is shown with one decimal, so 5 becomes "5.0".
                tvHomeTaskReward?.text = String.format(Locale.CHINA, "可获得 ¥%.1f 奖励", task.reward)
                btnHomeGoTask?.visibility = View.VISIBLE
            }
        }
    }
}

/**
 * Why an owner of [ownerRole] may not edit or delete [transaction], or null when they may; the home
 * list and the history share it.
 */
internal fun editRefusal(ownerRole: String?, transaction: Transaction): String? {
    // The role is checked first, so a child gets the role message even on a system record; a null
    // role passes this check.
    if (ownerRole == "child") {
        return "子女账号无法修改交易记录"
    }

    // 拦截不允许编辑的系统自生成交易和理财交易
    if (transaction.type == DatabaseHelper.TYPE_INTEREST || transaction.type == DatabaseHelper.TYPE_REGULAR || 
        transaction.tag == "任务奖励" || 
        transaction.tag == "理财本金" || 
        transaction.tag == "理财申购" || 
        transaction.tag == "理财利息") {
        return "系统记录不支持修改"
    }
    return null
}

/** Opens [transaction] for editing. */
internal fun Context.editTransaction(transaction: Transaction) {
    // Type 0 opens the income screen and every other type opens the expense screen; types 2
    // and 3 were already filtered out by editRefusal.
    val intent = if (transaction.type == DatabaseHelper.TYPE_INCOME) {
        Intent(this, IncomeActivity::class.java)
    } else {
        Intent(this, ExpenseActivity::class.java)
    }
    intent.putExtra("transaction_id", transaction.id)
    startActivity(intent)
}
