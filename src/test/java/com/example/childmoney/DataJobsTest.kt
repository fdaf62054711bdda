/*
 * Robolectric tests that drive the real screens through typing, clicks and dialogs, then check the
 * toasts, the Room rows, the balances from DatabaseHelper and the server rows read through
 * TestEnv.standIns.supabase. Each test builds a parent and one child in a family named for that
 * test, with TestEnv.reset before and TestEnv.finish after. The private helpers lay out lists so
 * their rows exist, open the home list's long-press popup, and wait for background pushes to
 * finish. Several tests call settled between steps so a later step sees rows already in step with
 * the server.
 */
package com.example.childmoney

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.childmoney.db.UserEntity
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Income, expense, the home list's edit and delete, children, regular allowance, reward
 * tasks, investment products, settlement, all products, tags; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    /**
     * One day in milliseconds (86,400,000), used to move timestamps by whole days. For example, 14
     * * day is the span of a two-week lock.
     */
    private val day = 24 * 3600 * 1000L
    private lateinit var helper: DatabaseHelper

    @Before
    fun setUp() {
        TestEnv.reset()
        // A fresh helper for each test, on the application context, so it reads the same database
        // the screens write to.
        helper = DatabaseHelper(RuntimeEnvironment.getApplication())
    }

    // --- helpers ---

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Robolectric binds no rows until the list is measured and laid out. Idling the main looper
     * first lets pending adapter updates post. The 6000-pixel height leaves room for the few rows
     * these tests show, so childCount equals the number of rows on screen.
     */
    private fun items(rv: RecyclerView): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * The grid holds the tag cells followed by the "more" cell, which is why the expected lists
     * end with it.
     */
    private fun tagNames(a: Activity) = a.findViewById<GridLayout>(R.id.glTags).let { g ->
        (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(R.id.tvTagName).text.toString() }
    }

    /**
     * first throws when no cell has that name, which fails the test.
     */
    private fun pickTag(a: Activity, name: String) {
        val g = a.findViewById<GridLayout>(R.id.glTags)
        (0 until g.childCount).map { g.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTagName).text.toString() == name }.performClick()
    }

    /**
     * Reads Room through the DAO on the IO side of TestEnv, not through DatabaseHelper, so the
     * test sees the stored fields as they are.
     */
    private fun rows(child: String) = TestEnv.io { TestEnv.db().transactionDao().getTransactionsByUserId(child) }

    /**
     * Waits until the background pushes have put every row in step with the server, as the time
     * between two taps of a user allows.
     */
    private fun settled() = assertTrue(TestEnv.waitFor {
        // Only transactions are checked for locally deleted rows as well. For the other tables
        // only pending rows are checked, and goals and messages are not checked at all.
        TestEnv.io {
            val db = TestEnv.db()
            db.transactionDao().getUnsyncedTransactions().isEmpty() && db.transactionDao().getLocallyDeletedTransactions().isEmpty() &&
                db.investmentDao().getUnsyncedInvestments().isEmpty() && db.taskDao().getUnsyncedTasks().isEmpty() &&
                db.tagDao().getUnsyncedTags().isEmpty() && db.investmentProductDao().getUnsyncedProducts().isEmpty() &&
                db.userDao().getUnsyncedUsers().isEmpty()
        }
    })

    /**
     * Waits until the home fragment exists, has its view and shows at least one row. The assertion
     * means rv is set when the !! below runs.
     */
    private fun homeList(main: MainActivity): RecyclerView {
        var rv: RecyclerView? = null
        assertTrue(TestEnv.waitFor {
            rv = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull()
                ?.view?.findViewById(R.id.rvRecentTransactions)
            (rv?.adapter?.itemCount ?: 0) > 0
        })
        return rv!!
    }

    /** Long-presses the home row showing [tag] and returns the popup's action view [id], if it opened. */
    private fun popupAction(main: MainActivity, tag: String, id: Int): View? {
        val row = items(homeList(main)).first { it.findViewById<TextView>(R.id.tvTag).text.toString() == tag }
        row.performLongClick()
        var action: View? = null
        TestEnv.waitFor(2000) {
            action = Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views
                .firstNotNullOfOrNull { it.findViewById<View>(id) }
            action != null
        }
        return action
    }

    // --- income and expense ---

    @After
    fun finish() = TestEnv.finish()

    /**
     * Amount checks on the income and expense screens, and the balance after each save.
     */
    @Test
    fun incomeThenExpenseMovesTheBalanceAndAnOverdraftIsRefused() {
        // Returns the child's id. The family name keeps each test's rows apart.
        val child = TestEnv.saveParentAndChild(family = "data-money")
        val income = Robolectric.buildActivity(IncomeActivity::class.java).setup().get()
        // No tags stored: the income defaults, then the "more" entry
        assertEquals(listOf("红包", "学习奖励", "劳动收获", "更多"), tagNames(income))
        // "0" is refused; single() below also shows it stored nothing.
        income.findViewById<EditText>(R.id.etAmount).setText("0")
        income.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("请输入有效金额", toast())
        income.findViewById<EditText>(R.id.etAmount).setText("50")
        income.findViewById<EditText>(R.id.etNote).setText("考试满分")
        pickTag(income, "学习奖励")
        income.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("存入成功！", toast())
        assertTrue(income.isFinishing)
        val saved = rows(child).single()
        // Type 0 is income, and the row takes the family given at setup.
        assertEquals(listOf(0, 50.0, "学习奖励", "考试满分", "data-money"),
            listOf(saved.type, saved.amount, saved.tag, saved.note, saved.family_id))
        assertEquals(50.0, helper.getBalance(child), 0.001)

        val expense = Robolectric.buildActivity(ExpenseActivity::class.java).setup().get()
        assertEquals(listOf("实物", "体验", "自由支配", "更多"), tagNames(expense))
        // 80 is more than the balance of 50, so the save is refused and the row count stays at 1.
        expense.findViewById<EditText>(R.id.etAmount).setText("80")
        expense.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("余额不足，无法支出", toast())
        assertEquals(1, rows(child).size)
        expense.findViewById<EditText>(R.id.etAmount).setText("20")
        pickTag(expense, "体验")
        expense.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("支出成功！", toast())
        val spent = rows(child).first { it.type == 1 }
        assertEquals(listOf(20.0, "体验"), listOf(spent.amount, spent.tag))
        // 50 in minus 20 out leaves 30.
        assertEquals(30.0, helper.getBalance(child), 0.001)
    }

    // --- the home list's edit and delete ---

    @Test
    fun editFromTheHomeListKeepsTagAndNoteApart() {
        // One income row and one expense row, pushed before the home screen opens.
        val child = TestEnv.saveParentAndChild(family = "data-home-edit")
        helper.addTransaction(child, 0, 100.0, "红包", "压岁钱")
        helper.addTransaction(child, 1, 30.0, "实物", "文具")
        settled()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val edit = popupAction(main, "实物", R.id.tvEdit)
        assertNotNull("long press opens the edit/delete popup", edit)
        edit!!.performClick()
        // Edit starts ExpenseActivity with the row's id as "transaction_id". The test then builds
        // that screen from the same intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ExpenseActivity::class.java.name, intent.component?.className)
        val id = rows(child).first { it.type == 1 }.id
        assertEquals(id, intent.getStringExtra("transaction_id"))

        val screen = Robolectric.buildActivity(ExpenseActivity::class.java, intent).setup().get()
        assertEquals("修改花钱", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The stored amount comes back with two decimals.
        assertEquals("30.00", screen.findViewById<EditText>(R.id.etAmount).text.toString())
        assertEquals("文具", screen.findViewById<EditText>(R.id.etNote).text.toString())
        // Balance 70 plus the 30 being replaced: 101 is too much, 100 is not
        screen.findViewById<EditText>(R.id.etAmount).setText("101")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("余额不足，无法支出", toast())
        screen.findViewById<EditText>(R.id.etAmount).setText("100")
        screen.findViewById<EditText>(R.id.etNote).setText("书包")
        pickTag(screen, "体验")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("更新成功！", toast())
        val row = TestEnv.io { TestEnv.db().transactionDao().getTransactionById(id)!! }
        assertEquals(listOf(100.0, "体验", "书包"), listOf(row.amount, row.tag, row.note))
        // 100 in minus the new 100 out leaves 0.
        assertEquals(0.0, helper.getBalance(child), 0.001)
    }

    @Test
    fun deleteFromTheHomeListIsConfirmedAndPushedAndSystemRecordsAreRefused() {
        // Type 3 is the regular-allowance system record, which the home list refuses to edit.
        val child = TestEnv.saveParentAndChild(family = "data-home-delete")
        helper.addTransaction(child, 0, 100.0, "红包", "压岁钱")
        helper.addTransaction(child, 1, 30.0, "实物", "文具")
        helper.addTransaction(child, 3, 10.0, "定期生活费", "系统定期自动发放")
        settled()
        val id = rows(child).first { it.type == 1 }.id
        // The expense row reached the server, so the delete below also has to reach it.
        assertNotNull(TestEnv.standIns.supabase.row("transactions", id))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // A system record opens no popup
        assertNull(popupAction(main, "定期生活费", R.id.tvEdit))
        // The refusal shows as a toast instead of a popup.
        assertEquals("系统记录不支持修改", toast())

        // The !! fails the test if the popup did not open.
        popupAction(main, "实物", R.id.tvDelete)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The confirm dialog shows an expense with a minus sign.
        assertEquals("-¥30.00", dialog.findViewById<TextView>(R.id.tvTransAmount).text.toString())
        dialog.findViewById<Button>(R.id.btnDelete).performClick()
        // Deletion runs off the main thread, so the test waits for its toast.
        assertTrue(TestEnv.waitFor { toast() == "记录已删除" })
        // Gone from the balance, pushed to the server, then gone locally
        assertEquals(110.0, helper.getBalance(child), 0.001)
        // The server row goes first; the local row is removed only after its delete has been
        // pushed.
        assertTrue(TestEnv.waitFor { TestEnv.standIns.supabase.row("transactions", id) == null })
        assertTrue(TestEnv.waitFor { TestEnv.io { TestEnv.db().transactionDao().getTransactionById(id) } == null })

        // A child owner may change no record
        TestEnv.io { TestEnv.db().userDao().insert(UserEntity(id = "parent-1", name = "小明", role = "child", family_id = "data-home-delete")) }
        // insert replaces the row with the same id, so the owner "parent-1" becomes a child. Only
        // the toast is checked, not the popup.
        popupAction(main, "红包", R.id.tvEdit)
        assertEquals("子女账号无法修改交易记录", toast())
    }

    // --- children ---

    @Test
    fun childrenAreAddedEditedInvitedAndCappedAtSixUsers() {
        // One child from setup, shown alone in the list.
        val child = TestEnv.saveParentAndChild(family = "data-users")
        val screen = Robolectric.buildActivity(UserManagementActivity::class.java).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.rvUsers)
        TestEnv.waitFor { rv.adapter?.itemCount == 1 }
        // The only child stays
        items(rv)[0].findViewById<View>(R.id.btnDeleteUser).performClick()
        // Deleting the last child is refused.
        assertTrue(TestEnv.waitFor { toast() == "至少需要保留一个孩子账号" })

        // Fills the add dialog. Checking rbGirl stores gender 1, as asserted for 小红.
        fun add(name: String) {
            screen.findViewById<View>(R.id.btnAddUser).performClick()
            val d = ShadowDialog.getLatestDialog()
            d.findViewById<EditText>(R.id.etUserName).setText(name)
            d.findViewById<EditText>(R.id.etUserAge).setText("8")
            d.findViewById<RadioGroup>(R.id.rgUserGender).check(R.id.rbGirl)
            d.findViewById<Button>(R.id.btnSave).performClick()
        }
        add("小红")
        assertTrue(TestEnv.waitFor { rv.adapter?.itemCount == 2 })
        val red = TestEnv.io { TestEnv.db().userDao().getAllUsers() }.first { it.name == "小红" }
        assertEquals(listOf("child", 1, 8, "data-users"), listOf(red.role, red.gender, red.age, red.family_id))

        // Edit: the dialog comes filled in, the row keeps its family
        settled()
        // Waits for the new user to be pushed before editing it.
        items(rv).first { it.findViewById<TextView>(R.id.tvUserName).text.toString() == "小红" }
            .findViewById<View>(R.id.btnEditUser).performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("小红", d.findViewById<EditText>(R.id.etUserName).text.toString())
        d.findViewById<EditText>(R.id.etUserName).setText("小红红")
        d.findViewById<Button>(R.id.btnSave).performClick()
        // The rename reaches Room off the main thread, hence the wait.
        assertTrue(TestEnv.waitFor { TestEnv.io { TestEnv.db().userDao().getUserById(red.id) }?.name == "小红红" })

        // Invite code: six digits, stored with its expiry, shown in the dialog
        items(rv).first { it.findViewById<TextView>(R.id.tvUserName).text.toString() == "小红红" }
            .findViewById<View>(R.id.tvAssociateChild).performClick()
        assertTrue(TestEnv.waitFor { TestEnv.io { TestEnv.db().userDao().getUserById(red.id) }?.invitation_code != null })
        // invitation_code holds JSON whose "code" field is the six-digit code.
        val code = JSONObject(TestEnv.io { TestEnv.db().userDao().getUserById(red.id) }!!.invitation_code!!).getString("code")
        assertTrue(code.matches(Regex("\\d{6}")))
        // The invite dialog is a new dialog, not the edit dialog still held as d.
        assertTrue(TestEnv.waitFor { ShadowDialog.getLatestDialog() !== d && ShadowDialog.getLatestDialog().isShowing })
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("邀请码：$code"))

        // Six users (the parent and five children) are the cap
        TestEnv.io { repeat(3) { TestEnv.db().userDao().insert(UserEntity(name = "孩子$it", role = "child", family_id = "data-users")) } }
        // Parent, 小明, 小红红 and the three inserted children already make six users, so this add is
        // refused.
        add("第六个")
        assertTrue(TestEnv.waitFor { toast() == "孩子数量已达上限 (5个)" })
        assertEquals(6, TestEnv.io { TestEnv.db().userDao().getAllUsers() }.size)

        // Delete a child that is not the only one
        val capDialog = ShadowDialog.getLatestDialog()
        items(rv).first { it.findViewById<TextView>(R.id.tvUserName).text.toString() == "小红红" }
            .findViewById<View>(R.id.btnDeleteUser).performClick()
        // Waits for the delete confirmation to replace the cap dialog, then confirms it.
        assertTrue(TestEnv.waitFor { ShadowDialog.getLatestDialog() !== capDialog })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestEnv.waitFor { TestEnv.io { TestEnv.db().userDao().getAllUsers() }.none { it.id == red.id } })
        // Deleting another child leaves the current child as it was.
        assertEquals(child, screen.getSharedPreferences("ChildMoneyPrefs", 0).getString("current_user_id", null))

        // No family on the owner and no openid stored: a new child takes the owner's id as its
        // family, and an invite for a child without a family makes one up.
        screen.getSharedPreferences("ChildMoneyPrefs", 0).edit().remove("wechat_openid").commit()
        // Both the owner and the child lose their family for the two cases that follow.
        TestEnv.io { TestEnv.db().userDao().run { update(getUserById("parent-1")!!.copy(family_id = null)); update(getUserById(child)!!.copy(family_id = null)) } }
        add("小兰")
        assertTrue(TestEnv.waitFor { TestEnv.io { TestEnv.db().userDao().getAllUsers() }.any { it.name == "小兰" } })
        // "parent-1" is the owner's own id, now used as the family.
        assertEquals("parent-1", TestEnv.io { TestEnv.db().userDao().getAllUsers() }.single { it.name == "小兰" }.family_id)
        items(rv).first { it.findViewById<TextView>(R.id.tvUserName).text.startsWith("小明") }
            .findViewById<View>(R.id.tvAssociateChild).performClick()
        assertTrue(TestEnv.waitFor { TestEnv.io { TestEnv.db().userDao().getUserById(child) }?.invitation_code != null })
        // The made-up family id is eight uppercase hex characters.
        assertTrue(TestEnv.io { TestEnv.db().userDao().getUserById(child) }!!.family_id!!.matches(Regex("[0-9A-F]{8}")))
    }

    // --- regular allowance ---

    @Test
    fun regularAllowancePaysOncePerDayWeekOrMonth() {
        val child = TestEnv.saveParentAndChild(family = "data-allowance")
        val screen = Robolectric.buildActivity(RegularAllowanceActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.etRegularAmount).setText("10")
        // Position 0 is daily, stored as frequency 0.
        screen.findViewById<Spinner>(R.id.spFrequency).setSelection(0)
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("保存成功！", toast())
        val user = helper.getUser(child)!!
        assertEquals(listOf(10.0, 0), listOf(user.regularAmount, user.regularFrequency))

        fun paid() = rows(child).filter { it.type == DatabaseHelper.TYPE_REGULAR }
        // Paid at once on saving, not twice in the same day
        assertEquals(10.0, paid().single().amount, 0.001)
        // A second payout on the same day pays nothing.
        helper.processRegularAllowances(child)
        assertEquals(1, paid().size)

        /** Moves the payments made so far to [time] and runs the payout. */
        fun lastPaidAt(time: Long) {
            // Waits for pushes first, so no push is in flight while the payments are rewritten.
            settled()
            TestEnv.io { paid().forEach { TestEnv.db().transactionDao().update(it.copy(timestamp = time)) } }
            helper.processRegularAllowances(child)
        }
        val now = System.currentTimeMillis()
        // A daily allowance last paid yesterday pays again: two payments.
        lastPaidAt(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis)
        assertEquals(2, paid().size)

        settled()
        // Changing to weekly pays nothing extra by itself.
        helper.updateUserSetting(child, 10.0, 1) // weekly
        assertEquals(2, paid().size)
        // Six days since the last payment is under a week, so nothing is paid. Eight days pays the
        // third.
        lastPaidAt(now - 6 * day)
        assertEquals(2, paid().size)
        lastPaidAt(now - 8 * day)
        assertEquals(3, paid().size)

        settled()
        helper.updateUserSetting(child, 10.0, 2) // monthly
        assertEquals(3, paid().size)
        // Monthly, last paid a month ago, pays the fourth. The second call pays nothing more, and
        // 4 × 10 gives the balance of 40.
        lastPaidAt(Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis)
        assertEquals(4, paid().size)
        helper.processRegularAllowances(child)
        assertEquals(4, paid().size)
        assertEquals(40.0, helper.getBalance(child), 0.001)

        // With a comma locale the shown amount saves back unchanged.
        TestEnv.inLocale(Locale.GERMANY) {
            // The screen is saved as loaded, with no field changed.
            Robolectric.buildActivity(RegularAllowanceActivity::class.java).setup().get().findViewById<Button>(R.id.btnSave).performClick()
        }
        assertEquals(10.0, helper.getUser(child)!!.regularAmount, 0.001)
    }

    // --- reward tasks ---

    @Test
    fun rewardTaskGoesFromActiveToDoneToConfirmedAndPaysItsReward() {
        val child = TestEnv.saveParentAndChild(family = "data-tasks")
        val add = Robolectric.buildActivity(AddRewardTaskActivity::class.java).setup().get()
        // An empty name is checked before the reward amount.
        add.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("请输入任务名称", toast())
        add.findViewById<EditText>(R.id.etTaskName).setText("扫地")
        add.findViewById<EditText>(R.id.etRewardAmount).setText("0")
        add.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("请输入有效的奖励金额", toast())
        add.findViewById<EditText>(R.id.etRewardAmount).setText("5")
        add.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("任务发布成功", toast())
        val task = helper.getTasks(child).single()
        assertEquals(DatabaseHelper.TASK_STATUS_ACTIVE, task.status)
        // A task saved without picking a deadline still gets one in the future.
        assertTrue(task.deadline > System.currentTimeMillis())

        // The child marks it done
        settled()
        // Stands in for the child's tap by setting the status directly.
        helper.updateTaskStatus(task.id, DatabaseHelper.TASK_STATUS_FINISHED)
        assertEquals(1, helper.getFinishedTaskCount(child))

        val screen = Robolectric.buildActivity(RewardTaskActivity::class.java).setup().get()
        val row = items(screen.findViewById(R.id.rvTasks)).single()
        assertEquals("待确认", row.findViewById<TextView>(R.id.tvStatus).text.toString())
        row.findViewById<View>(R.id.btnConfirm).performClick()
        // The first button opens a confirm dialog; its own confirm button pays the reward.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnConfirm).performClick()
        assertEquals("奖励已发放！", toast())
        assertEquals(DatabaseHelper.TASK_STATUS_CONFIRMED, helper.getHistoryTasks(child).single().status)
        // A confirmed task leaves the active list for history, and the finished count drops to 0.
        assertTrue(helper.getTasks(child).isEmpty())
        assertEquals(0, helper.getFinishedTaskCount(child))
        val reward = rows(child).single()
        // The reward is an income row of 5 tagged 任务奖励, the only transaction this child has.
        assertEquals(listOf(0, 5.0, "任务奖励"), listOf(reward.type, reward.amount, reward.tag))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)

        // Delete an active task
        helper.addTask(child, "洗碗", 2.0, System.currentTimeMillis() + day)
        // The list is reloaded by hand because the task was added behind the screen.
        screen.refreshData()
        items(screen.findViewById(R.id.rvTasks)).single().findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the delete finish and post its toast before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("任务已删除", toast())
        assertTrue(helper.getTasks(child).isEmpty())
    }

    // --- investment products ---

    @Test
    fun investmentProductsAreCheckedEditedDeletedAndCappedAtFive() {
        val child = TestEnv.saveParentAndChild(family = "data-products")
        val add = Robolectric.buildActivity(AddInvestmentProductActivity::class.java).setup().get()
        fun fill(a: Activity, name: String, duration: String, rate: String) {
            a.findViewById<EditText>(R.id.etProductName).setText(name)
            a.findViewById<EditText>(R.id.etDuration).setText(duration)
            a.findViewById<EditText>(R.id.etRate).setText(rate)
            a.findViewById<Button>(R.id.btnSave).performClick()
        }
        // The checks run in order: name, then a lock period above 0, then a rate that is not
        // negative.
        fill(add, "", "30", "3")
        assertEquals("请输入产品名称", toast())
        fill(add, "小金库", "0", "3")
        assertEquals("请输入有效的锁定周期", toast())
        fill(add, "小金库", "30", "-1")
        assertEquals("请输入有效的利率", toast())
        // Unit position 2 is stored as unit 2 and shown as "月" on the manage screen.
        add.findViewById<Spinner>(R.id.spUnit).setSelection(2)
        fill(add, "小金库", "3", "3.5")
        assertEquals("理财产品发布成功！", toast())
        // RESULT_OK tells the screen that started this one that something was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val p = helper.getInvestmentProducts(child).single()
        assertEquals(listOf("小金库", 3, 2, 3.5), listOf(p.name, p.duration, p.unit, p.rate))

        settled()
        val manage = Robolectric.buildActivity(ManageInvestmentsActivity::class.java).setup().get()
        val row = items(manage.findViewById(R.id.rvProducts)).single()
        assertEquals("期限: 3月 | 年化: 3.5%", row.findViewById<TextView>(R.id.tvProductInfo).text.toString())
        row.findViewById<View>(R.id.btnEdit).performClick()
        // Edit is started for a result, and that intent builds the edit screen.
        val editIntent = shadowOf(manage).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(AddInvestmentProductActivity::class.java, editIntent).setup().get()
        assertEquals("小金库", edit.findViewById<EditText>(R.id.etProductName).text.toString())
        fill(edit, "大金库", "3", "4")
        assertEquals("修改成功！", toast())
        assertEquals(listOf("大金库", 4.0), helper.getInvestmentProduct(p.id)!!.let { listOf(it.name, it.rate) })

        // Five products are the cap; edits are not counted
        repeat(4) { helper.addInvestmentProduct(child, "产品$it", 7, 0, 2.0) }
        // The edited product plus four more makes five, so a sixth is refused.
        val sixth = Robolectric.buildActivity(AddInvestmentProductActivity::class.java).setup().get()
        fill(sixth, "第六个", "7", "2")
        assertEquals("最多只能创建5个理财产品哦", toast())
        assertEquals(5, helper.getInvestmentProducts(child).size)

        val manage2 = Robolectric.buildActivity(ManageInvestmentsActivity::class.java).setup().get()
        items(manage2.findViewById(R.id.rvProducts))
            .first { it.findViewById<TextView>(R.id.tvProductName).text.toString() == "大金库" }
            .findViewById<View>(R.id.btnDelete).performClick()
        // This dialog is the framework AlertDialog, found through ShadowAlertDialog rather than
        // the appcompat cast used elsewhere.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("产品已删除", toast())
        assertTrue(helper.getInvestmentProducts(child).none { it.id == p.id })
    }

    // --- all products ---

    @Test
    fun buyingFromAllProductsChecksTheBalanceAndBooksTheSubscription() {
        val child = TestEnv.saveParentAndChild(family = "data-buy")
        helper.addTransaction(child, 0, 100.0, "红包", "")
        // Duration 2 with unit 1 shows as "2周", a lock of 14 days as checked below.
        helper.addInvestmentProduct(child, "小金库", 2, 1, 3.65)
        val screen = Robolectric.buildActivity(AllProductsActivity::class.java).setup().get()
        val row = items(screen.findViewById(R.id.rvAllProducts)).single()
        assertEquals("锁定 2周", row.findViewById<TextView>(R.id.tvProductInfo).text.toString())
        row.findViewById<View>(R.id.btnBuy).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.etInvestmentAmount).setText("150")
        sheet.findViewById<Button>(R.id.btnConfirmBuy).performClick()
        // 150 is more than the balance of 100.
        assertEquals("余额不足！", toast())
        sheet.findViewById<EditText>(R.id.etInvestmentAmount).setText("100")
        sheet.findViewById<Button>(R.id.btnConfirmBuy).performClick()
        assertEquals("认购成功！", toast())
        val inv = helper.getActiveInvestments(child).single()
        assertEquals(100.0, inv.amount, 0.001)
        assertEquals(14 * day, inv.endTime - inv.startTime)
        assertEquals("理财申购", rows(child).first { it.type == 1 }.tag)
        // The subscription is booked as an expense tagged 理财申购, leaving 100 − 100 = 0.
        assertEquals(0.0, helper.getBalance(child), 0.001)
    }

    // --- investment settlement ---

    @Test
    fun aMaturedInvestmentPaysPrincipalAndInterestOnce() {
        val child = TestEnv.saveParentAndChild(family = "data-settle")
        helper.addInvestmentProduct(child, "小金库", 30, 0, 3.65)
        val product = helper.getInvestmentProducts(child).single()
        val now = System.currentTimeMillis()
        // 1500 in, then 1000 and 500 out to the two investments, leaves a balance of 0 before
        // settlement.
        helper.addTransaction(child, 0, 1500.0, "红包", "", now - 40 * day)
        helper.addTransaction(child, 1, 1000.0, "理财申购", "", now - 31 * day)
        // This investment ended a day ago, so it is due. The 500 one below ends in 29 days.
        helper.addInvestment(child, product.id, 1000.0, now - 31 * day, now - day)
        helper.addTransaction(child, 1, 500.0, "理财申购", "", now - day)
        helper.addInvestment(child, product.id, 500.0, now - day, now + 29 * day)

        settled()
        // Opening the running list settles the matured one
        val running = Robolectric.buildActivity(InvestmentActivity::class.java).setup().get()
        // Only the running investment of 500 is listed once the matured one is settled.
        val row = items(running.findViewById(R.id.rvMyInvestments)).single()
        assertEquals("¥500.00", row.findViewById<TextView>(R.id.tvInvAmount).text.toString())
        assertEquals("进行中", row.findViewById<TextView>(R.id.tvInvStatus).text.toString())
        val principal = rows(child).filter { it.tag == "理财本金" }
        val interest = rows(child).filter { it.tag == "理财利息" }
        assertEquals(1000.0, principal.single().amount, 0.001)
        assertEquals(DatabaseHelper.TYPE_INCOME, principal.single().type)
        assertEquals(3.0, interest.single().amount, 0.001) // 1000 x 3.65% x 30/365
        assertEquals(DatabaseHelper.TYPE_INTEREST, interest.single().type)
        // 0 plus principal 1000 plus interest 3 gives 1003.
        assertEquals(1003.0, helper.getBalance(child), 0.001)

        // Not paid twice
        helper.processInvestments(child)
        // Neither payout path pays the settled investment again.
        helper.processAllRecurringTasks()
        assertEquals(1, rows(child).count { it.tag == "理财本金" })
        assertEquals(1003.0, helper.getBalance(child), 0.001)

        val history = Robolectric.buildActivity(InvestmentHistoryActivity::class.java).setup().get()
        val settled = items(history.findViewById(R.id.rvHistory)).single()
        assertEquals("¥1000.00", settled.findViewById<TextView>(R.id.tvInvAmount).text.toString())
        assertEquals("已结算", settled.findViewById<TextView>(R.id.tvInvStatus).text.toString())
    }

    // --- tags ---

    @Test
    fun tagsAreAddedAndDeletedAndTheDefaultsShowWhenNoneAreStored() {
        TestEnv.saveParentAndChild(family = "data-tags")
        // START_TYPE 0 opens the income tab, which counts the three defaults while no tag is
        // stored.
        val screen = Robolectric.buildActivity(ManageTagsActivity::class.java,
            android.content.Intent(RuntimeEnvironment.getApplication(), ManageTagsActivity::class.java).putExtra("START_TYPE", 0)).setup().get()
        val count = screen.findViewById<TextView>(R.id.tvListCount)
        assertEquals("收入标签 (3个)", count.text.toString())

        screen.findViewById<View>(R.id.btnAddNewTag).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.etTagName).setText("零花钱")
        // Icons are text cells, picked by their emoji.
        items(sheet.findViewById(R.id.rvIcons)).first { (it as TextView).text.toString() == "🎁" }.performClick()
        val preview = sheet.findViewById<TextView>(R.id.tvPreviewIcon)
        // The preview icon is checked only when the sheet shows it.
        if (preview.visibility == View.VISIBLE) assertEquals("🎁", preview.text.toString())
        assertEquals("零花钱", sheet.findViewById<TextView>(R.id.tvPreviewName).text.toString())
        sheet.findViewById<Button>(R.id.btnAdd).performClick()
        val stored = TestEnv.io { TestEnv.db().tagDao().getTagsByType(0) }.single()
        assertEquals(listOf("零花钱", "🎁", "#6ED470", "data-tags"), listOf(stored.name, stored.icon, stored.color, stored.family_id))
        // A stored tag replaces the defaults, here and in the income grid
        assertEquals("收入标签 (1个)", count.text.toString())
        settled()
        assertNotNull(TestEnv.standIns.supabase.row("tags", stored.id))
        val income = Robolectric.buildActivity(IncomeActivity::class.java).setup().get()
        assertEquals(listOf("零花钱", "更多"), tagNames(income))

        items(screen.findViewById(R.id.rvTags)).single().findViewById<View>(R.id.btnDelete).performClick()
        // Deleting the only stored tag brings the three defaults back, and the delete is pushed to
        // the server.
        assertEquals("收入标签 (3个)", count.text.toString())
        assertTrue(TestEnv.waitFor { TestEnv.standIns.supabase.row("tags", stored.id) == null })

        screen.findViewById<View>(R.id.llTabExpense).performClick()
        // The expense tab also shows its three defaults when none are stored.
        assertEquals("支出标签 (3个)", count.text.toString())
    }
}
