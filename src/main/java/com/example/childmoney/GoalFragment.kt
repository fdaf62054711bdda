/*
 * Drives a three-tab screen for one child account: savings goals, reward tasks and investment
 * products. onCreateView gets the database handles, wires the tabs and history links, then calls
 * internalRefresh. internalRefresh reads the child and owner ids from shared preferences and runs
 * three loaders; each queries on the IO dispatcher and passes its results to list-binding helpers.
 * currentUserId is the shared state every loader and dialog depends on, and each returns early
 * while it is null. onResume and a successful add or edit of a goal reload everything, and each
 * selection of the management tab recomputes the total profit.
 */
package com.example.childmoney

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.childmoney.db.AppDatabase
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.Locale

class GoalFragment : Fragment() {

    /**
     * The three tab labels and the three panels below are paired by position and addressed as
     * indices 0, 1 and 2 in selectTab.
     */
    private lateinit var tabMyGoals: TextView
    private lateinit var tabRewards: TextView
    private lateinit var tabManagement: TextView
    private lateinit var viewMyGoals: View
    private lateinit var viewRewards: View
    private lateinit var viewManagement: View
    
    /**
     * These lists are assigned only inside the setup methods, which return early while
     * currentUserId is null, so they stay uninitialized until a child account is known.
     */
    internal lateinit var rvGoals: RecyclerView
    internal lateinit var rvHistoryGoals: RecyclerView
    internal lateinit var rvTasks: RecyclerView
    internal lateinit var rvCompletedTasks: RecyclerView
    internal lateinit var rvAvailableProducts: RecyclerView
    internal lateinit var rvMyInvestments: RecyclerView
    
    internal lateinit var db: AppDatabase
    internal lateinit var dbHelper: DatabaseHelper
    /**
     * Id of the child whose data is shown. It is re-read from the preference key current_user_id
     * on every refresh, or taken from the first child user in the database when that key is
     * absent.
     */
    internal var currentUserId: String? = null
    /**
     * Read from preferences on each refresh and used only to load the owner account passed to the
     * task and redeem code. This class never writes it back.
     */
    private var ownerUserId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        android.util.Log.d(TAG, "onCreateView started")
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_goal, container, false)
        // Any exception thrown while wiring the screen is logged, and the inflated view is still
        // returned.
        try {
            // db and dbHelper must be set before internalRefresh and every later loader, since all
            // of them read these fields.
            db = AppDatabase.getDatabase(requireContext())
            dbHelper = DatabaseHelper(requireContext())

            // initTabs must run before selectTab below, because selectTab touches the lateinit tab
            // views that initTabs assigns.
            initTabs(view)
            
            setupHistoryListeners(view)

            internalRefresh(view)

            view.findViewById<View>(R.id.btnAddGoal)?.setOnClickListener {
                android.util.Log.d(TAG, "btnAddGoal clicked")
                // currentUserId can still be null here while internalRefresh's background lookup
                // of a child account is in flight, or when no child exists at all.
                if (currentUserId == null) {
                    Toast.makeText(requireContext(), "请先添加孩子账号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val intent = Intent(requireContext(), AddGoalActivity::class.java)
                // Launching through addGoalLauncher rather than startActivity means a RESULT_OK
                // return reloads the lists.
                addGoalLauncher.launch(intent)
            }

            // A missing arguments bundle or missing START_TAB key both give 0, the goals tab. Any
            // value other than 0, 1 or 2 leaves every tab unhighlighted and every panel hidden.
            val startTab = arguments?.getInt("START_TAB", 0) ?: 0
            selectTab(startTab)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error in onCreateView", e)
        }
        return view
    }

    private fun initTabs(view: View) {
        tabMyGoals = view.findViewById(R.id.tabMyGoals)
        tabRewards = view.findViewById(R.id.tabRewards)
        tabManagement = view.findViewById(R.id.tabManagement)
        
        viewMyGoals = view.findViewById(R.id.viewMyGoals)
        viewRewards = view.findViewById(R.id.viewRewards)
        viewManagement = view.findViewById(R.id.viewManagement)
        
        tabMyGoals.setOnClickListener { selectTab(0) }
        tabRewards.setOnClickListener { selectTab(1) }
        tabManagement.setOnClickListener { selectTab(2) }
    }

    /**
     * Each link opens its own history activity. The lookups are null-safe, so a layout without one
     * of these ids skips that link.
     */
    private fun setupHistoryListeners(view: View) {
        view.findViewById<View>(R.id.tvHistoryGoals)?.setOnClickListener {
            startActivity(Intent(requireContext(), GoalHistoryActivity::class.java))
        }
        view.findViewById<View>(R.id.tvHistoryTasks)?.setOnClickListener {
            startActivity(Intent(requireContext(), ActivityRewardHistory::class.java))
        }
        view.findViewById<View>(R.id.tvHistoryInvestments)?.setOnClickListener {
            startActivity(Intent(requireContext(), InvestmentHistoryActivity::class.java))
        }
    }

    /**
     * The launcher is created in a property initializer, so it is registered when the fragment is
     * constructed. The Activity Result API requires registration before the fragment reaches the
     * STARTED state.
     */
    private val addGoalLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            refreshData()
        }
    }

    /**
     * Does nothing when the fragment is detached or has no view, for example when a result arrives
     * after the view was destroyed.
     */
    fun refreshData() {
        if (isAdded) {
            view?.let { internalRefresh(it) }
        }
    }

    internal fun internalRefresh(rootView: View) {
        // Both ids are re-read on every call, so a change to either key made by another screen is
        // picked up on the next refresh.
        val prefs = requireContext().getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getString("current_user_id", null)
        ownerUserId = prefs.getString("owner_user_id", null)

        // Only the child id is filled in by this fallback. owner_user_id is left as stored, so the
        // owner-based features still depend on preferences.
        if (currentUserId == null) {
            // 如果 prefs 中没有，则从数据库尝试找一个孩子账号，但不要覆盖已有的 owner_user_id
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Takes the first child in the order getAllUsers returns. If there is none,
                    // nothing loads and the lists keep whatever they last showed.
                    val firstChild = db.userDao().getAllUsers().filter { it.role == "child" }.firstOrNull()
                    if (firstChild != null) {
                        // The field is assigned on the IO thread before the switch to Main, so the
                        // setup calls below already see the new id.
                        currentUserId = firstChild.id
                        withContext(Dispatchers.Main) {
                            // 写回 prefs
                            prefs.edit {
                                putString("current_user_id", firstChild.id)
                            }
                            // The three loaders run on Main because each first looks up views and
                            // sets layout managers before starting its own IO work.
                            setupGoalList(rootView)
                            setupTaskList(rootView)
                            setupManagementList(rootView)
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error fetching users in internalRefresh", e)
                }
            }
        } else {
            setupGoalList(rootView)
            setupTaskList(rootView)
            setupManagementList(rootView)
        }
    }

    /**
     * Clears all three tabs and panels first, then highlights just the chosen one. Calling it
     * twice with the same index is harmless.
     */
    fun selectTab(index: Int) {
        val selectedBg = R.drawable.bg_tab_selected
        val inactiveColor = Color.parseColor("#757575")
        
        tabMyGoals.setBackgroundResource(0); tabMyGoals.setTextColor(inactiveColor)
        tabRewards.setBackgroundResource(0); tabRewards.setTextColor(inactiveColor)
        tabManagement.setBackgroundResource(0); tabManagement.setTextColor(inactiveColor)
        
        viewMyGoals.visibility = View.GONE
        viewRewards.visibility = View.GONE
        viewManagement.visibility = View.GONE

        when (index) {
            0 -> {
                tabMyGoals.setBackgroundResource(selectedBg); tabMyGoals.setTextColor(Color.WHITE)
                viewMyGoals.visibility = View.VISIBLE
            }
            1 -> {
                tabRewards.setBackgroundResource(selectedBg); tabRewards.setTextColor(Color.WHITE)
                viewRewards.visibility = View.VISIBLE
            }
            2 -> {
                tabManagement.setBackgroundResource(selectedBg); tabManagement.setTextColor(Color.WHITE)
                viewManagement.visibility = View.VISIBLE
                // The total is recomputed on every selection of this tab rather than cached, so it
                // reflects time passed since the last visit.
                updateTotalProfit(viewManagement)
            }
        }
    }

    /**
     * Total profit is settled interest plus accrued, unpaid interest on active investments.
     * Example: 1000 invested at rate 3.65 for 100 days accrues 1000 × 0.0365 × 100/365 = 10.00,
     * and with 5.00 already settled the label shows ¥15.00. The method returns silently when no
     * child is selected.
     */
    private fun updateTotalProfit(view: View) {
        val userId = currentUserId ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 已结算的利息
            val transactions = db.transactionDao().getTransactionsByUserId(userId)
            // A transaction that matches both the type and the tag test is still counted once,
            // because the filter keeps each element at most once.
            val settledInterest = transactions.filter { it.type == DatabaseHelper.TYPE_INTEREST || it.tag == "理财利息" }.sumOf { it.amount }
            
            // 2. 活跃投资的预期收益
            val activeInvestments = db.investmentDao().getActiveInvestments(userId)
            var expectedInterest = 0.0
            val currentTime = System.currentTimeMillis()
            
            activeInvestments.forEach { inv ->
                val product = db.investmentProductDao().getProductById(inv.product_id)
                // An investment whose product lookup returns null adds nothing to the expected
                // interest.
                if (product != null) {
                    val durationMillis = currentTime - inv.start_time
                    // The clamp makes a start_time later than now count as 0 days instead of
                    // producing negative interest. The day count is fractional, so interest grows
                    // continuously between days.
                    val durationDays = durationMillis.coerceAtLeast(0).toDouble() / (24 * 60 * 60 * 1000)
                    // 简单日化利率计算 (年化/365)
                    expectedInterest += inv.amount * (product.rate / 100.0) * (durationDays / 365.0)
                }
            }
            
            withContext(Dispatchers.Main) {
                val totalProfit = settledInterest + expectedInterest
                // Locale.CHINA fixes the decimal separator as a dot whatever the device locale is.
                view.findViewById<TextView>(R.id.tvTotalProfit)?.text = String.format(Locale.CHINA, "¥%.2f", totalProfit)
            }
        }
    }

    /**
     * Loads active and redeemed goals and spreads the current balance over the active goals in
     * priority order. The results are passed to setupGoalListViews together with the completion
     * counts.
     */
    private fun setupGoalList(view: View) {
        val userId = currentUserId ?: return
        rvGoals = view.findViewById(R.id.rvGoals)
        rvGoals.layoutManager = LinearLayoutManager(requireContext())
        rvHistoryGoals = view.findViewById(R.id.rvHistoryGoals)
        rvHistoryGoals.layoutManager = LinearLayoutManager(requireContext())
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rawActive = db.goalDao().getActiveGoals(userId).map { Goal(it.id, it.user_id, it.name, it.target_amount, it.type, it.status, it.completed_at, it.description, it.icon) }
                // 按优先级排序：0=高，1=中，2=低
                val activeGoals = rawActive.sortedBy { it.type }
                val rawHistory = db.goalDao().getRedeemedGoals(userId).map { Goal(it.id, it.user_id, it.name, it.target_amount, it.type, it.status, it.completed_at, it.description, it.icon) }
                // Only the first five redeemed goals are shown inline. The full list is available
                // from the tvHistoryGoals link, which is hidden when there are none.
                val historyGoals = rawHistory.take(5)
                
                // 余额按排序依次分配给各心愿
                val currentBalance = (db.transactionDao().getBalanceAt(userId, System.currentTimeMillis()) ?: 0.0).coerceAtLeast(0.0)
                val goalProgressMap = mutableMapOf<String, Double>()
                var remainingBalance = currentBalance
                
                for (goal in activeGoals) {
                    val accumulated = minOf(remainingBalance, goal.targetAmount)
                    goalProgressMap[goal.id] = accumulated
                    remainingBalance -= accumulated
                }

                // 计算心愿达成进度
                val redeemedGoals = db.goalDao().getRedeemedGoals(userId)
                val achievedCount = redeemedGoals.size
                val totalCount = achievedCount + activeGoals.size
                // The percentage is truncated toward zero. Example: 2 redeemed and 1 active give
                // 2/3 × 100 = 66.6, shown as 66. With no goals at all it is 0, which avoids
                // dividing by zero.
                val goalCompletionProgress = if (totalCount > 0) (achievedCount.toDouble() / totalCount * 100).toInt() else 0
                
                withContext(Dispatchers.Main) {
                    view.findViewById<TextView>(R.id.tvHistoryGoals)?.visibility = if (historyGoals.isEmpty()) View.GONE else View.VISIBLE
                }
                // This call runs in the IO coroutine, after the withContext(Dispatchers.Main)
                // block above has returned.
                setupGoalListViews(view, activeGoals, historyGoals, goalProgressMap, totalCount, achievedCount, goalCompletionProgress)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error in setupGoalList", e)
            }
        }
    }

    /**
     * Shows edit, delete and priority actions for one goal in a focusable popup that closes on an
     * outside touch.
     */
    internal fun showGoalActionPopup(goal: Goal, anchorView: View) {
        val context = requireContext()
        val popupView = LayoutInflater.from(context).inflate(R.layout.popup_goal_actions, null)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = 20f
        }
        
        // 水平居中于锚点，向上偏移半个锚点高度
        popupView.measure(0, 0)
        // Example: a 300 px wide, 120 px high anchor with a 200 px popup gives xOff 50 and yOff
        // -60.
        val xOff = (anchorView.width - popupView.measuredWidth) / 2
        val yOff = -anchorView.height / 2
        popupWindow.showAsDropDown(anchorView, xOff, yOff)
        
        val btnUpgrade = popupView.findViewById<View>(R.id.tvUpgrade)
        val btnDowngrade = popupView.findViewById<View>(R.id.tvDowngrade)
        
        // Hiding upgrade at type 0 and downgrade at type 2 keeps newType inside 0..2, as long as
        // goal.type is already in that range.
        if (goal.type == 0) btnUpgrade.visibility = View.GONE
        if (goal.type == 2) btnDowngrade.visibility = View.GONE
        
        // Upgrading subtracts 1 because a smaller type number means a higher priority.
        btnUpgrade.setOnClickListener { changeGoalPriority(goal, goal.type - 1); popupWindow.dismiss() }
        btnDowngrade.setOnClickListener { changeGoalPriority(goal, goal.type + 1); popupWindow.dismiss() }
        popupView.findViewById<View>(R.id.tvEdit).setOnClickListener {
            val intent = Intent(requireContext(), AddGoalActivity::class.java)
            intent.putExtra("goal_id", goal.id)
            // Editing passes goal_id and reuses addGoalLauncher, so a successful save reloads the
            // lists the same way an add does.
            addGoalLauncher.launch(intent)
            popupWindow.dismiss()
        }
        popupView.findViewById<View>(R.id.tvDelete).setOnClickListener {
            showDeleteGoalDialog(goal)
            popupWindow.dismiss()
        }
    }

    /**
     * Rewrites the goal with only its type changed. refreshData then re-sorts the goals, so the
     * allocation of the balance can shift between them.
     */
    private fun changeGoalPriority(goal: Goal, newType: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            dbHelper.updateGoal(goal.id, goal.name, goal.targetAmount, newType, goal.description, goal.icon)
            withContext(Dispatchers.Main) {
                refreshData()
                Toast.makeText(requireContext(), "科目优先级已更新并自动排序", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reuses the transaction-delete confirmation layout, filling its tag and amount views with the
     * goal's name and target.
     */
    private fun showDeleteGoalDialog(goal: Goal) {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_confirm_delete_record, null)
        val tvTag = view.findViewById<TextView>(R.id.tvTransTag)
        val tvAmount = view.findViewById<TextView>(R.id.tvTransAmount)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val btnDelete = view.findViewById<Button>(R.id.btnDelete)

        tvTag.text = getString(R.string.goal_delete_label, goal.name)
        tvAmount.text = getString(R.string.goal_delete_amount_format, goal.targetAmount)
        tvAmount.setTextColor(Color.parseColor("#FF9800"))

        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
        
        // The window background is made transparent so that only the layout's own background is
        // drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnDelete.setOnClickListener {
            // The delete work runs on IO and receives the dialog, so the dialog stays open until
            // deleteGoalAndRefresh handles it.
            lifecycleScope.launch(Dispatchers.IO) {
                deleteGoalAndRefresh(goal, dialog)
            }
        }
        dialog.show()
    }

    /**
     * Looks up the owner account on IO, then on Main decides whether the eco-mode confirmation
     * comes before the redeem dialog.
     */
    internal fun showRedeemGoalDialog(goal: Goal, view: View) {
        val userId = currentUserId ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            // When ownerUserId is null, the lookup is made with an empty id.
            val ownerUser = db.userDao().getUserById(ownerUserId ?: "")
            withContext(Dispatchers.Main) {
                // Eco mode comes from the owner account, not the child. When it is enabled,
                // redemption needs one more confirmation. Otherwise the redeem dialog opens
                // right away.
                if (ownerUser?.eco_mode_enabled == 1) {
                    // 环保模式：弹出确认框
                    AlertDialog.Builder(requireContext())
                        .setTitle("🌱 节约资源")
                        .setMessage("“我攒钱是为了养活地球！”\n你确定要购买这个已经达成的心愿吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("我要花掉它") { _, _ ->
                            redeemGoalDialogContent(ownerUser, goal, userId, view)
                        }
                        .show()
                } else {
                    // A null owner account also lands here, because the eco check above compares a
                    // nullable value against 1.
                    redeemGoalDialogContent(ownerUser, goal, userId, view)
                }
            }
        }
    }

    /**
     * Loads active and finished tasks for the child. The history link's visibility is based on the
     * full history, and the full history, the first five entries and the owner account are all
     * passed to setupTaskListViews.
     */
    internal fun setupTaskList(view: View) {
        val userId = currentUserId ?: return
        rvTasks = view.findViewById(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(requireContext())
        rvCompletedTasks = view.findViewById(R.id.rvCompletedTasks)
        rvCompletedTasks.layoutManager = LinearLayoutManager(requireContext())

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Active tasks are mapped without updated_at, while history tasks below carry it,
                // presumably to show when they finished.
                val activeTasks = db.taskDao().getActiveTasks(userId).map { RewardTask(it.id, it.user_id, it.name, it.reward, it.deadline, it.status) }
                val historyTasks = db.taskDao().getHistoryTasks(userId).map { RewardTask(it.id, it.user_id, it.name, it.reward, it.deadline, it.status, it.updated_at) }
                val limitedHistory = historyTasks.take(5)

                val ownerUser = db.userDao().getUserById(ownerUserId ?: "")

                withContext(Dispatchers.Main) {
                    view.findViewById<TextView>(R.id.tvHistoryTasks)?.visibility = if (historyTasks.isEmpty()) View.GONE else View.VISIBLE
                    
                    setupTaskListViews(historyTasks, activeTasks, view, userId, ownerUser, limitedHistory)
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error in setupTaskList", e)
            }
        }
    }

    internal fun showConfirmTaskDialog(task: RewardTask, view: View) {
        val userId = currentUserId ?: return
        val dialog = BottomSheetDialog(requireContext())
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_confirm_task, null)
        dialog.setContentView(dialogView)

        dialogView.findViewById<TextView>(R.id.tvTaskName).text = task.name
        // Locale.CHINA keeps the dot decimal separator, as in the profit label.
        dialogView.findViewById<TextView>(R.id.tvTaskReward).text = String.format(Locale.CHINA, "¥%.2f", task.reward)

        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                // confirmTask runs on the IO dispatcher and is given the dialog and the root view,
                // so it can close the sheet and refresh.
                confirmTask(userId, task, view, dialog)
            }
        }
        dialog.show()
    }

    /**
     * Joins each active investment with its product to get a display name and rate. A missing
     * product falls back to the literal placeholder name and rate 0.0. Products are fetched one
     * query per investment.
     */
    internal fun setupManagementList(view: View) {
        val userId = currentUserId ?: return
        rvAvailableProducts = view.findViewById(R.id.rvAvailableProducts)
        rvMyInvestments = view.findViewById(R.id.rvMyInvestments)
        rvAvailableProducts.layoutManager = LinearLayoutManager(requireContext())
        rvMyInvestments.layoutManager = LinearLayoutManager(requireContext())

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val products = db.investmentProductDao().getProductsByUserId(userId).map { InvestmentProduct(it.id, it.user_id, it.name, it.duration, it.unit, it.rate) }
                
                val activeInvs = db.investmentDao().getActiveInvestments(userId)
                val investments = activeInvs.map { inv ->
                    val prod = db.investmentProductDao().getProductById(inv.product_id)
                    Investment(inv.id, inv.user_id, inv.product_id, prod?.name ?: "未知产品", inv.amount, inv.start_time, inv.end_time, inv.status, prod?.rate ?: 0.0)
                }
                withContext(Dispatchers.Main) {
                    setupManagementListViews(products, view, investments)
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error in setupManagementList", e)
            }
        }
    }

    /**
     * Lets the child buy a product. The available balance is loaded asynchronously, so its label
     * may fill in after the dialog appears.
     */
    internal fun showBuyProductDialog(product: InvestmentProduct, view: View) {
        val userId = currentUserId ?: return
        val dialog = AlertDialog.Builder(requireContext()).create()
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_confirm_investment, null)
        dialog.setView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val etAmount = dialogView.findViewById<EditText>(R.id.etInvestmentAmount)
        val tvAvailable = dialogView.findViewById<TextView>(R.id.tvAvailableBalance)
        
        dialogView.findViewById<TextView>(R.id.tvProductName).text = product.name
        dialogView.findViewById<TextView>(R.id.tvProductRate).text = getString(R.string.investment_rate_label, product.rate.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val balance = db.transactionDao().getBalanceAt(userId, System.currentTimeMillis()) ?: 0.0
            withContext(Dispatchers.Main) {
                // Unlike setupGoalList, this balance is not clamped at zero, so a negative balance
                // is shown as it is.
                tvAvailable.text = "当前可用：¥${String.format(Locale.CHINA, "%.2f", balance)}"
            }
        }

        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.btnConfirmBuy).setOnClickListener {
            // Input is checked in two steps. Empty text gets its own toast. Text that does not
            // parse becomes 0.0 and then fails the positive-amount check along with zero and
            // negative values, for example "abc" or "-5".
            val amountStr = etAmount.text.toString()
            if (amountStr.isEmpty()) {
                Toast.makeText(requireContext(), "请输入认购金额", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val amount = amountStr.toDoubleOrNull() ?: 0.0
            
            if (amount <= 0) {
                Toast.makeText(requireContext(), "金额需大于0", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only an amount that passed both checks reaches buyProduct, which runs on the IO
            // dispatcher.
            lifecycleScope.launch(Dispatchers.IO) {
                buyProduct(userId, amount, product, dialog, view)
            }
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up changes made in the history, add-goal and other activities this
        // screen opens.
        refreshData()
    }

    /**
     * Caches one goal row's child views at creation, so binding a recycled row does not repeat the
     * findViewById lookups.
     */
    class GoalViewHolder(v: View) : RecyclerView.ViewHolder(v) { 
        val tvName=v.findViewById<TextView>(R.id.tvGoalName)
        val tvPriority=v.findViewById<TextView>(R.id.tvPriorityBadge)
        val pb=v.findViewById<ProgressBar>(R.id.pbGoal)
        val tvPercent=v.findViewById<TextView>(R.id.tvGoalPercentage)
        val btnAcc=v.findViewById<TextView>(R.id.btnAccelerate)
        val ivIcon=v.findViewById<ImageView>(R.id.ivGoalIcon)
        val ivIconBg=v.findViewById<View>(R.id.ivIconBg)
    }
    /**
     * The remaining holders follow the same pattern for redeemed goals, tasks, task history,
     * products and held investments.
     */
    class HistoryGoalInlineViewHolder(v: View) : RecyclerView.ViewHolder(v) { val tvName=v.findViewById<TextView>(R.id.tvGoalName); val tvDate=v.findViewById<TextView>(R.id.tvGoalDate); val tvAmount=v.findViewById<TextView>(R.id.tvGoalAmount) }
    class TaskViewHolder(v: View) : RecyclerView.ViewHolder(v) { val tvTitle=v.findViewById<TextView>(R.id.tvTaskTitle); val tvReward=v.findViewById<TextView>(R.id.tvTaskReward); val tvDeadline=v.findViewById<TextView>(R.id.tvTaskDeadline); val btnAction=v.findViewById<Button>(R.id.btnTaskAction) }
    class HistoryTaskViewHolder(v: View) : RecyclerView.ViewHolder(v) { val tvTitle=v.findViewById<TextView>(R.id.tvTaskTitle); val tvTime=v.findViewById<TextView>(R.id.tvTaskTime); val tvReward=v.findViewById<TextView>(R.id.tvTaskReward) }
    class ProductViewHolder(v: View) : RecyclerView.ViewHolder(v) { val tvName=v.findViewById<TextView>(R.id.tvProductName); val tvInfo=v.findViewById<TextView>(R.id.tvProductInfo); val tvRate=v.findViewById<TextView>(R.id.tvRate); val btnBuy=v.findViewById<Button>(R.id.btnBuy) }
    class MyInvViewHolder(v: View) : RecyclerView.ViewHolder(v) { val tvName=v.findViewById<TextView>(R.id.tvInvName); val tvAmount=v.findViewById<TextView>(R.id.tvInvAmount); val tvStatus=v.findViewById<TextView>(R.id.tvInvStatus); val tvProfit=v.findViewById<TextView>(R.id.tvInvProfit); val tvEndTime=v.findViewById<TextView>(R.id.tvInvEndTime) }

    companion object {
        /**
         * Log tag used by every log call in this class.
         */
        private const val TAG = "GoalFragment"
    }
}
