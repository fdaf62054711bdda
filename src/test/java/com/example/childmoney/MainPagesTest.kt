/*
 * Drives the main screen of the pocket-money app under Robolectric the way a user would, and
 * checks the results in views, toasts, dialogs, started intents and Room. Each test seeds Room
 * through seed, which stores rows as already synced. It then calls launch, which waits until the
 * four pages exist and the start-up push has finished. After that it clicks views and reads the
 * outcome. All waiting goes through until, which alternates main-looper idling with real sleeps so
 * background database and sync work can finish. TestEnv.reset before each test and TestEnv.finish
 * after it frame each run, and tearDown takes down every activity that launch built.
 */
package com.example.childmoney

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.childmoney.db.GoalEntity
import com.example.childmoney.db.InvestmentEntity
import com.example.childmoney.db.InvestmentProductEntity
import com.example.childmoney.db.TaskEntity
import com.example.childmoney.db.TransactionEntity
import com.example.childmoney.db.UserEntity
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/**
 * The main screen and its pages (home, goals with its three tabs, settings), driven from
 * MainActivity as a user drives them; results read from the views and from Room.
 */
@RunWith(RobolectricTestRunner::class)
class MainPagesTest {
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000. It is used for deadlines, investment
     * terms and the expected subscription length.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * Read once when the test instance is built. JUnit 4 builds a new instance for each test, so
     * each test measures its seeded times from its own start.
     */
    private val now = System.currentTimeMillis()
    /**
     * Every controller made by launch is kept here so tearDown can take each one down, including
     * the second main screen that some tests start.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Set by launch to the newest main activity. page, layout and the bottom-tab clicks all read
     * it, so launch must run before any of them.
     */
    private lateinit var act: MainActivity

    /**
     * Resets the shared environment before each test so rows, preferences and server state from
     * the previous test cannot leak in.
     */
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    @After
    fun tearDown() {
        // Each controller is paused, stopped and destroyed inside runCatching. An activity that
        // already finished (for example after logout) or fails to stop therefore does not keep the
        // others, or TestEnv.finish, from running.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        TestEnv.finish()
    }

    // ---- helpers ----

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)

    /** Saves rows as pulled from the server (sync_state 0), so the start-up push leaves them be. */
    private fun seed(vararg rows: Any) = TestEnv.io {
        // Runs inside TestEnv.io so the DAO calls happen on its thread rather than on the test's
        // main looper.
        val db = TestEnv.db()
        rows.forEach {
            // Row types not named below are skipped silently. UserEntity is inserted as given, so
            // callers pass sync_state = 0 themselves.
            when (it) {
                is UserEntity -> db.userDao().insert(it)
                is TransactionEntity -> db.transactionDao().insert(it.copy(sync_state = 0))
                is GoalEntity -> db.goalDao().insert(it.copy(sync_state = 0))
                is TaskEntity -> db.taskDao().insert(it.copy(sync_state = 0))
                is InvestmentProductEntity -> db.investmentProductDao().insert(it.copy(sync_state = 0))
                is InvestmentEntity -> db.investmentDao().insert(it.copy(sync_state = 0))
            }
        }
    }

    /**
     * By default the row belongs to the first child and is timestamped one minute before now, so
     * it already lies in the past at launch. In these tests type 0 is income, 1 is expense and 2
     * is interest.
     */
    private fun tx(fam: String, type: Int, amount: Double, tag: String = "红包", user: String = "child-1", time: Long = now - 60_000) =
        TransactionEntity(user_id = user, family_id = fam, type = type, amount = amount, tag = tag, timestamp = time)

    /** Lets the main looper (with its frames) and background work run until [done] holds. */
    private fun until(millis: Long = 8000, done: () -> Boolean): Boolean {
        // The deadline is measured in wall-clock time, because background threads run on real
        // time, not on the looper's clock.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 20 ms and runs the messages and frames that fall
            // due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // runCatching treats an exception in the condition, such as a view or dialog that does
            // not exist yet, as "not yet".
            if (runCatching(done).getOrDefault(false)) return true
            // A real sleep gives database and sync threads wall-clock time, which idling the
            // looper does not give them.
            Thread.sleep(20)
        }
        // After the deadline the looper is drained once more and the condition runs without
        // runCatching, so a late exception fails the test with its own message. Tests call
        // until(300) { false } simply to let the app run for 300 ms.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /**
     * Fails with the message what unless done holds within millis, which defaults to 8 seconds.
     */
    private fun check(what: String, millis: Long = 8000, done: () -> Boolean) = assertTrue(what, until(millis, done))

    /** Starts the launcher and waits until the four pages are up and the start-up push is done. */
    private fun launch(): MainActivity {
        // setup takes the activity through create, start, resume and visible before returning the
        // controller.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += c
        act = c.get()
        // Tests read every page right after launch, so this waits until the fragment manager holds
        // four fragments.
        check("pages created") { act.supportFragmentManager.fragments.size == 4 }
        // Every user at sync_state 0 is taken as the sign that the start-up push has finished.
        // Seeded rows already carry 0, so only rows still marked for upload hold this up.
        check("start-up push done") { TestEnv.io { TestEnv.db().userDao().getAllUsers().all { it.sync_state == 0 } } }
        return act
    }

    /**
     * Throws if no fragment of type F exists yet or its view is not created. Inside check, that
     * simply counts as not ready.
     */
    private inline fun <reified F : Fragment> page(): View =
        act.supportFragmentManager.fragments.filterIsInstance<F>().first().requireView()

    /**
     * Throws if id is not a TextView under root, so a wrong id fails loudly instead of matching
     * nothing.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Measures and lays out the view at exactly 1080 × 1920 px so RecyclerViews bind their visible
     * rows. Without this pass findViewHolderForAdapterPosition finds nothing.
     */
    private fun layout(d: View = act.window.decorView) {
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        d.layout(0, 0, 1080, 1920)
    }

    /**
     * Returns -1 while the list has no adapter, so a list not set up yet is never taken for an
     * empty one (0).
     */
    private fun count(root: View, rvId: Int) = root.findViewById<RecyclerView>(rvId).adapter?.itemCount ?: -1

    /** Row [pos] of a list as shown on screen. */
    private fun row(root: View, rvId: Int, pos: Int): View {
        // Looked up before the layout pass, which runs on the whole window so the list gets its
        // real size.
        val rv = root.findViewById<RecyclerView>(rvId)
        layout(root.rootView)
        // Idling after layout lets pending adapter updates bind before the holder is read.
        shadowOf(Looper.getMainLooper()).idle()
        // !! fails the test if row pos is not bound, for example when it lies beyond what fits in
        // 1920 px.
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * A running count of toasts that only grows. Tests read it before an action and compare
     * afterwards to know how many answers the action produced.
     */
    private fun toasts() = ShadowToast.shownToastCount()

    /** Views of windows other than the activity's (popup menus and popup windows). */
    private fun windowRoots(): List<View> {
        // Popup menus and PopupWindows get their own window roots outside the activity's decor
        // view. This reflection reads them from WindowManagerGlobal's mViews list.
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val f = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        // toList copies the list, so windows opened or closed later do not change what the caller
        // iterates.
        @Suppress("UNCHECKED_CAST")
        return (f.get(wmg) as List<View>).toList()
    }

    /**
     * Depth-first search, parent before children, returning the first view of the given class or
     * null.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /**
     * Windows are searched newest first, so the latest popup wins when an older popup holding the
     * same id is still attached.
     */
    private fun popupView(id: Int): View? = windowRoots().reversed().firstNotNullOfOrNull { it.findViewById<View>(id) }

    /**
     * The dialog Robolectric saw last. It may already be dismissed, or be null if none was shown,
     * which is why callers also test isShowing or use ?. on it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    // ---- main screen ----

    @Test
    fun mainShowsFourPagesAndTheAvatarSwitchesChild() {
        val fam = "pages-main"
        TestEnv.saveParentAndChild(fam)
        // The second child has a single income of 30 and the first child has none. Switching
        // children should therefore move the home balance from ¥0.00 to ¥30.00.
        seed(UserEntity(id = "child-2", name = "小红", role = "child", family_id = fam, sync_state = 0),
            tx(fam, 0, 30.0, user = "child-2"))
        launch()
        assertEquals(4, act.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        check("header shows the current child") { text(act.window.decorView, R.id.tvUserDisplayName) == "小明的零钱罐" }
        check("home balance of 小明") { text(page<HomeFragment>(), R.id.tvBalance) == "¥0.00" }

        // The bottom tab changes the ViewPager2 page. The 300 ms of pumping lets the page change
        // and the tab's restyling finish.
        act.findViewById<View>(R.id.btnBottomSettings).performClick()
        until(300) { false }
        // Index 3 is the fourth page, settings.
        assertEquals(3, act.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        // The selected tab's label takes this colour, so reading it confirms the tab bar followed
        // the click.
        assertEquals(0xFF66BB6A.toInt(), act.findViewById<TextView>(R.id.tvBottomSettings).currentTextColor)

        act.findViewById<View>(R.id.ivAvatar).performClick()
        // The avatar opens a popup list of the family's children in its own window. Two entries
        // means both children are offered.
        check("child menu shown") { windowRoots().any { r -> find(r, ListView::class.java)?.adapter?.count == 2 } }
        val list = windowRoots().firstNotNullOf { find(it, ListView::class.java) }
        // Position 1 picks the second child. The choice is saved in current_user_id and followed
        // by the header, home and settings.
        list.performItemClick(null, 1, 1)
        check("header shows the picked child") { text(act.window.decorView, R.id.tvUserDisplayName) == "小红的零钱罐" }
        assertEquals("child-2", prefs().getString("current_user_id", null))
        check("home shows 小红's balance") { text(page<HomeFragment>(), R.id.tvBalance) == "¥30.00" }
        check("settings shows 小红") { text(page<SettingsFragment>(), R.id.tvUserPhone) == "当前管理：小红" }
    }

    // ---- home ----

    @Test
    fun homeShowsBalanceMonthAndRecentAndItsButtonsLead() {
        val fam = "pages-home"
        TestEnv.saveParentAndChild(fam)
        // Income 100 + 50 + 20 + 10 + 5 = 185 and expense 35, so the balance is 185 − 35 = 150.
        // The 80 investment shows under total investment and is not taken off the shown balance.
        seed(tx(fam, 0, 100.0), tx(fam, 0, 50.0), tx(fam, 0, 20.0), tx(fam, 0, 10.0), tx(fam, 0, 5.0),
            tx(fam, 1, 35.0, tag = "实物"),
            InvestmentEntity(user_id = "child-1", family_id = fam, product_id = "p", amount = 80.0, start_time = now, end_time = now + 30 * day),
            TaskEntity(user_id = "child-1", family_id = fam, name = "洗碗", reward = 5.0, deadline = now + 3 * day),
            TaskEntity(user_id = "child-1", family_id = fam, name = "浇花", reward = 2.0, deadline = now + 5 * day))
        launch()
        val home = page<HomeFragment>()
        check("balance") { text(home, R.id.tvBalance) == "¥150.00" }
        assertEquals("¥80.00", text(home, R.id.tvTotalInvestment))
        assertEquals("¥185.00", text(home, R.id.tvMonthlyIncome))
        assertEquals("¥35.00", text(home, R.id.tvMonthlyExpense))
        // There are six transactions, but the recent list holds five.
        assertEquals(5, count(home, R.id.rvRecentTransactions))
        // The banner first shows the first seeded task. After five seconds of looper time it moves
        // to the second, which the assertion after the idle checks.
        check("task banner") { text(home, R.id.tvHomeTaskName) == "洗碗" }
        // The reward uses one decimal place here, unlike the ¥x.xx amounts elsewhere.
        assertEquals("可获得 ¥5.0 奖励", text(home, R.id.tvHomeTaskReward))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals("浇花", text(home, R.id.tvHomeTaskName))

        home.findViewById<View>(R.id.btnIncome).performClick()
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent from the click just before it.
        assertEquals(IncomeActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        home.findViewById<View>(R.id.btnExpense).performClick()
        assertEquals(ExpenseActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        home.findViewById<View>(R.id.btnViewAll).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)

        // The task button opens the goals page on its rewards tab.
        home.findViewById<View>(R.id.btnHomeGoTask).performClick()
        // Lets the page switch complete before the page index and tab visibility are read.
        until(300) { false }
        assertEquals(1, act.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals(View.VISIBLE, page<GoalFragment>().findViewById<View>(R.id.viewRewards).visibility)
    }

    @Test
    fun withoutAChildTheButtonsAskForOne() {
        TestEnv.saveParentAndChild("pages-nochild")
        // Removes the only child and the remembered selection, so no current child exists after
        // launch.
        TestEnv.io { TestEnv.db().userDao().delete(UserEntity(id = "child-1")) }
        prefs().edit().remove("current_user_id").commit()
        launch()
        // Each refused button shows exactly one toast, so the count is taken first and checked
        // after each click.
        val n = toasts()
        page<HomeFragment>().findViewById<View>(R.id.btnIncome).performClick()
        assertEquals(n + 1, toasts())
        assertEquals("请先添加孩子账号", ShadowToast.getTextOfLatestToast())
        page<GoalFragment>().findViewById<View>(R.id.btnAddGoal).performClick()
        assertEquals(n + 2, toasts())
        assertEquals("请先添加孩子账号", ShadowToast.getTextOfLatestToast())
        // Neither click started an activity.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    // ---- goals ----

    @Test
    fun balanceIsSharedOutByPriorityAndAReachedGoalIsRedeemed() {
        val fam = "pages-goals"
        TestEnv.saveParentAndChild(fam)
        // Turning on eco mode for the parent adds a confirming AlertDialog before the redeem sheet
        // opens.
        TestEnv.io { TestEnv.db().userDao().update(TestEnv.db().userDao().getUserById("parent-1")!!.copy(eco_mode_enabled = 1)) }
        seed(tx(fam, 0, 150.0),
            GoalEntity(id = "g-lego", user_id = "child-1", family_id = fam, name = "乐高", target_amount = 100.0, type = 0),
            GoalEntity(id = "g-book", user_id = "child-1", family_id = fam, name = "绘本", target_amount = 80.0, type = 1),
            GoalEntity(id = "g-stk", user_id = "child-1", family_id = fam, name = "贴纸", target_amount = 30.0, type = 2))
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        check("three goals") { count(goals, R.id.rvGoals) == 3 }
        // 150 over 100 (high) and 80 (middle): 100 and 50, the low goal nothing.
        val first = row(goals, R.id.rvGoals, 0)
        assertEquals("乐高", text(first, R.id.tvGoalName))
        assertEquals("¥100.00 / ¥100.00", text(first, R.id.tvGoalPercentage))
        assertEquals("兑换", text(first, R.id.btnAccelerate))
        assertEquals("¥50.00 / ¥80.00", text(row(goals, R.id.rvGoals, 1), R.id.tvGoalPercentage))
        // 50 / 80 = 62.5 %, and the bar shows 62, with the fraction dropped.
        assertEquals(62, row(goals, R.id.rvGoals, 1).findViewById<ProgressBar>(R.id.pbGoal).progress)
        assertEquals("¥0.00 / ¥30.00", text(row(goals, R.id.rvGoals, 2), R.id.tvGoalPercentage))
        // This label holds only the separator and the number of running goals.
        assertEquals(" / 3", text(goals, R.id.tvTotalGoalsSlash))
        // The history link stays hidden while no goal has been redeemed.
        assertEquals(View.GONE, goals.findViewById<View>(R.id.tvHistoryGoals).visibility)

        // An unreached goal's button leads to the rewards tab.
        row(goals, R.id.rvGoals, 1).findViewById<View>(R.id.btnAccelerate).performClick()
        // The tab is switched back afterwards so row 0 of the goals list can be reached again.
        assertEquals(View.VISIBLE, goals.findViewById<View>(R.id.viewRewards).visibility)
        goals.findViewById<View>(R.id.tabMyGoals).performClick()

        // Eco mode asks once more, then the redeem sheet books the expense.
        row(goals, R.id.rvGoals, 0).findViewById<View>(R.id.btnAccelerate).performClick()
        // The positive button of this question moves on to the redeem sheet.
        check("eco-mode question") { dialog() is AlertDialog && dialog().isShowing }
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        check("redeem sheet") { dialog()?.findViewById<View>(R.id.tvGoalAmount) != null }
        val sheet = dialog()
        assertEquals("乐高", (sheet.findViewById<TextView>(R.id.tvGoalName)).text.toString())
        assertEquals("¥100.00", (sheet.findViewById<TextView>(R.id.tvGoalAmount)).text.toString())
        // Two quick taps on the sheet book the expense once.
        val n = toasts()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        // Waiting for both toasts makes sure the second tap was handled before the database is
        // read.
        check("both taps answered") { toasts() == n + 2 }
        // Status 1 marks the goal as redeemed.
        assertEquals(1, TestEnv.io { TestEnv.db().goalDao().getGoalById("g-lego")!!.status })
        val spent = TestEnv.io { TestEnv.db().transactionDao().getTransactionsByUserId("child-1") }.filter { it.tag == "心愿达成" }
        // Exactly one expense (type 1) of 100 was booked, although there were two taps.
        assertEquals(listOf(1 to 100.0), spent.map { it.type to it.amount })
        // The redeemed goal leaves the running list (3 − 1 = 2) and enters the history list.
        check("lists refreshed") { count(goals, R.id.rvGoals) == 2 && count(goals, R.id.rvHistoryGoals) == 1 }
        assertEquals("兑换成功，心愿达成！", ShadowToast.getTextOfLatestToast())
        // 50 left: all to the middle goal.
        assertEquals("绘本", text(row(goals, R.id.rvGoals, 0), R.id.tvGoalName))
        assertEquals("¥50.00 / ¥80.00", text(row(goals, R.id.rvGoals, 0), R.id.tvGoalPercentage))
        // After one redemption the overall counter reads 1.
        assertEquals("1", text(goals, R.id.tvOverallCount))
        assertEquals(View.VISIBLE, goals.findViewById<View>(R.id.tvHistoryGoals).visibility)
        goals.findViewById<View>(R.id.tvHistoryGoals).performClick()
        val history = shadowOf(act).nextStartedActivity
        assertEquals(GoalHistoryActivity::class.java.name, history.component?.className)
        // The history screen built from the started intent lists the one redeemed goal.
        val h = Robolectric.buildActivity(GoalHistoryActivity::class.java, history).setup().get()
        assertEquals(1, h.findViewById<RecyclerView>(R.id.rvHistoryGoals).adapter!!.itemCount)
    }

    @Test
    fun longPressRaisesPriorityAndDeletesAGoal() {
        val fam = "pages-goalmenu"
        TestEnv.saveParentAndChild(fam)
        // g-a has middle priority (type 1) and g-b low priority (type 2), so after sorting g-b is
        // row 1.
        seed(GoalEntity(id = "g-a", user_id = "child-1", family_id = fam, name = "滑板", target_amount = 60.0, type = 1),
            GoalEntity(id = "g-b", user_id = "child-1", family_id = fam, name = "风筝", target_amount = 20.0, type = 2))
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        check("two goals") { count(goals, R.id.rvGoals) == 2 }
        row(goals, R.id.rvGoals, 1).performLongClick()
        check("action popup") { popupView(R.id.tvUpgrade) != null }
        // The low goal cannot go lower, so its popup hides the downgrade entry.
        assertEquals(View.GONE, popupView(R.id.tvDowngrade)!!.visibility)
        popupView(R.id.tvUpgrade)!!.performClick()
        // Upgrading lifts g-b from type 2 to type 1 in Room.
        check("raised to middle") { TestEnv.io { TestEnv.db().goalDao().getGoalById("g-b")!!.type } == 1 }
        check("told") { ShadowToast.getTextOfLatestToast() == "科目优先级已更新并自动排序" }

        row(goals, R.id.rvGoals, 0).performLongClick()
        check("action popup") { popupView(R.id.tvDelete)?.isShown == true }
        popupView(R.id.tvDelete)!!.performClick()
        // Deleting asks first, and only the dialog's delete button removes the goal.
        check("delete question") { dialog()?.findViewById<View>(R.id.btnDelete) != null }
        dialog().findViewById<View>(R.id.btnDelete).performClick()
        check("goal gone from the list") { count(goals, R.id.rvGoals) == 1 }
        // Room confirms that only one goal is still active after the delete.
        assertEquals(1, TestEnv.io { TestEnv.db().goalDao().getActiveGoals("child-1") }.size)
    }

    @Test
    fun addAndEditAGoalFromTheGoalsPageWithAtMostTen() {
        val fam = "pages-goaladd"
        TestEnv.saveParentAndChild(fam)
        seed(GoalEntity(id = "g-s", user_id = "child-1", family_id = fam, name = "滑板", target_amount = 100.0, type = 1))
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        check("one goal") { count(goals, R.id.rvGoals) == 1 }

        goals.findViewById<View>(R.id.btnAddGoal).performClick()
        val addIntent = shadowOf(act).nextStartedActivity
        // The add screen is built separately from the intent the goals page started, as
        // Robolectric does not run it on its own.
        var add = Robolectric.buildActivity(AddGoalActivity::class.java, addIntent).setup().get()
        // With no name entered, the form refuses and shows a toast.
        add.findViewById<View>(R.id.btnCreateGoal).performClick()
        assertEquals("请输入心愿名称", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.etGoalName).setText("自行车")
        // The quick-amount chip sets 200 and the low row sets type 2. The form picks the icon
        // checked below.
        add.findViewById<View>(R.id.tvQuick200).performClick()
        add.findViewById<View>(R.id.llTypeLow).performClick()
        add.findViewById<View>(R.id.btnCreateGoal).performClick()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(add.isFinishing)
        val bike = TestEnv.io { TestEnv.db().goalDao().getActiveGoals("child-1") }.single { it.name == "自行车" }
        assertEquals(Triple(200.0, 2, "🚲"), Triple(bike.target_amount, bike.type, bike.icon))
        // Hands RESULT_OK back to the main activity as if the add screen had returned, and the
        // goals list reloads to two entries.
        shadowOf(act).receiveResult(addIntent, android.app.Activity.RESULT_OK, null)
        check("list reloaded") { count(goals, R.id.rvGoals) == 2 }

        // Edit from the long-press menu: the form comes filled in and saves in place.
        row(goals, R.id.rvGoals, 0).performLongClick()
        check("action popup") { popupView(R.id.tvEdit)?.isShown == true }
        popupView(R.id.tvEdit)!!.performClick()
        val editIntent = shadowOf(act).nextStartedActivity
        // The edit intent carries the goal's id, so the same form opens in edit mode.
        assertEquals("g-s", editIntent.getStringExtra("goal_id"))
        add = Robolectric.buildActivity(AddGoalActivity::class.java, editIntent).setup().get()
        assertEquals("修改心愿", add.findViewById<TextView>(R.id.tvTitle).text.toString())
        // A stored 100.0 is shown without decimals.
        assertEquals("100", add.findViewById<EditText>(R.id.etGoalAmount).text.toString())
        add.findViewById<EditText>(R.id.etGoalAmount).setText("150")
        add.findViewById<View>(R.id.btnCreateGoal).performClick()
        val edited = TestEnv.io { TestEnv.db().goalDao().getGoalById("g-s")!! }
        // Only the amount changed, so the type stays 1.
        assertEquals(150.0 to 1, edited.target_amount to edited.type)
        // With a comma locale the shown amount saves back unchanged.
        TestEnv.inLocale(Locale.GERMANY) {
            Robolectric.buildActivity(AddGoalActivity::class.java, editIntent).setup().get().findViewById<View>(R.id.btnCreateGoal).performClick()
        }
        assertEquals("心愿已修改", ShadowToast.getTextOfLatestToast())
        assertEquals(150.0, TestEnv.io { TestEnv.db().goalDao().getGoalById("g-s")!! }.target_amount, 0.0)

        // Ten running goals: no eleventh.
        seed(*Array(8) { GoalEntity(user_id = "child-1", family_id = fam, name = "心愿$it", target_amount = 10.0) })
        add = Robolectric.buildActivity(AddGoalActivity::class.java, addIntent).setup().get()
        add.findViewById<EditText>(R.id.etGoalName).setText("耳机")
        add.findViewById<View>(R.id.tvQuick100).performClick()
        add.findViewById<View>(R.id.btnCreateGoal).performClick()
        assertEquals("最多只能同时开启10个心愿哦，先完成一些吧！", ShadowToast.getTextOfLatestToast())
        // The count is still 10, so the refused goal was not stored.
        assertEquals(10, TestEnv.io { TestEnv.db().goalDao().getActiveGoals("child-1") }.size)
    }

    // ---- rewards ----

    @Test
    fun childMarksTaskDoneAndParentConfirmsWithRewardBookedOnce() {
        val fam = "pages-tasks"
        TestEnv.saveParentAndChild(fam)
        // The owner is the child, so the task button marks the task done but cannot confirm it.
        prefs().edit().putString("owner_user_id", "child-1").putString("user_role", "child").commit()
        seed(TaskEntity(id = "t-dish", user_id = "child-1", family_id = fam, name = "洗碗", reward = 20.0, deadline = now + 3 * day))
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        var goals = page<GoalFragment>()
        goals.findViewById<View>(R.id.tabRewards).performClick()
        check("one task") { count(goals, R.id.rvTasks) == 1 }
        row(goals, R.id.rvTasks, 0).findViewById<View>(R.id.btnTaskAction).performClick()
        // Status 1 means done and waiting for the parent.
        check("marked done") { TestEnv.io { TestEnv.db().taskDao().getTaskById("t-dish")!!.status } == 1 }
        // The child cannot confirm it.
        until(300) { false }
        val n = toasts()
        row(goals, R.id.rvTasks, 0).findViewById<View>(R.id.btnTaskAction).performClick()
        assertEquals(n + 1, toasts())
        assertEquals("等待家长确认", ShadowToast.getTextOfLatestToast())

        // The parent opens the app and confirms.
        prefs().edit().putString("owner_user_id", "parent-1").putString("user_role", "parent").commit()
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        goals = page<GoalFragment>()
        goals.findViewById<View>(R.id.tabRewards).performClick()
        check("task waiting") { count(goals, R.id.rvTasks) == 1 }
        row(goals, R.id.rvTasks, 0).findViewById<View>(R.id.btnTaskAction).performClick()
        check("confirm sheet") { dialog()?.findViewById<View>(R.id.tvTaskReward) != null }
        val sheet = dialog()
        assertEquals("¥20.00", sheet.findViewById<TextView>(R.id.tvTaskReward).text.toString())
        // Two quick taps on the sheet pay the reward once.
        val m = toasts()
        // Both taps get answered, so the next check waits for two toasts before the database is
        // read.
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        check("confirmed") { toasts() == m + 2 }
        assertEquals("奖励已发放", ShadowToast.getTextOfLatestToast())
        // Status 2 means confirmed, and a single income (type 0) of 20 carries the reward tag.
        assertEquals(2, TestEnv.io { TestEnv.db().taskDao().getTaskById("t-dish")!!.status })
        val rewards = TestEnv.io { TestEnv.db().transactionDao().getTransactionsByUserId("child-1") }.filter { it.tag == "任务奖励" }
        assertEquals(listOf(0 to 20.0), rewards.map { it.type to it.amount })
        // The confirmed task leaves the open list and moves to the completed list.
        check("lists refreshed") { count(goals, R.id.rvTasks) == 0 && count(goals, R.id.rvCompletedTasks) == 1 }
        // The ratio reads one confirmed task out of one.
        assertEquals("1/1", text(goals, R.id.tvTaskProgressRatio))
        // Both history lists give the day it was confirmed (today), not its deadline.
        val today = Date()
        // The completed list shows the confirmation day as yyyy-MM-dd. The history screen below
        // uses its own date pattern, which is why it is checked with a different format.
        assertEquals("完成时间：" + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(today), text(row(goals, R.id.rvCompletedTasks, 0), R.id.tvTaskTime))
        goals.findViewById<View>(R.id.tvHistoryTasks).performClick()
        val history = shadowOf(act).nextStartedActivity
        assertEquals(ActivityRewardHistory::class.java.name, history.component?.className)
        val h = Robolectric.buildActivity(ActivityRewardHistory::class.java, history).setup().get()
        assertEquals(1, h.findViewById<RecyclerView>(R.id.rvRewardHistory).adapter!!.itemCount)
        assertTrue(text(row(h.window.decorView, R.id.rvRewardHistory, 0), R.id.tvTaskTime).startsWith("完成时间: " + SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(today)))
    }

    @Test
    fun tasksConfirmedOnTheManagementScreenAreNotUndoneByRealtimeEchoes() {
        val fam = "pages-echo"
        TestEnv.saveParentAndChild(fam)
        launch()
        // The realtime plugin of the app's own Supabase client.
        val realtime = act.supabaseManager.supabase.realtime
        // Waits until a channel whose topic ends with family_<fam> is subscribed, so echoes of the
        // app's own pushes arrive while the loop runs.
        check("realtime live", 10000) {
            realtime.subscriptions.values.any { it.topic.endsWith("family_$fam") && it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        goals.findViewById<View>(R.id.tabRewards).performClick()
        // The management screen is started on its own and shares the same Room database.
        val screen = Robolectric.buildActivity(RewardTaskActivity::class.java).setup().get()
        val tasks = TestEnv.db().taskDao()
        // The echo of the confirm's first push races its status write, so the sequence is repeated.
        val ids = (1..5).map { "t-echo-$it" }
        for (id in ids) {
            seed(TaskEntity(id = id, user_id = "child-1", family_id = fam, name = "扫地", reward = 5.0, deadline = now + day))
            // refreshData reloads the goals page so the newly seeded task appears without waiting
            // for another trigger.
            act.supportFragmentManager.fragments.filterIsInstance<GoalFragment>().first().refreshData()
            check("task listed") { count(goals, R.id.rvTasks) == 1 }
            row(goals, R.id.rvTasks, 0).findViewById<View>(R.id.btnTaskAction).performClick()
            check("marked done") { TestEnv.io { tasks.getTaskById(id)!!.status } == 1 }
            // The parent confirms on the management screen.
            screen.refreshData()
            val rv = screen.findViewById<RecyclerView>(R.id.rvTasks)
            // Laying out the list binds its rows, so getChildAt(0) has a row whose confirm button
            // can be clicked.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 1920)
            rv.getChildAt(0).findViewById<View>(R.id.btnConfirm).performClick()
            // The confirm sheet's button sets status 2 and books the reward.
            dialog().findViewById<View>(R.id.btnConfirm).performClick()
        }
        val server = TestEnv.standIns.supabase
        // Gives pending pushes and their realtime echoes 2 seconds to arrive.
        until(2000) { false }
        for (id in ids) {
            val local = TestEnv.io { tasks.getTaskById(id)!! }
            // For each task: local status 2, sync_state 0 (pushed), and server status 2, compared
            // as text. The task id serves as the failure message.
            assertEquals(id, listOf(2, 0, "2"), listOf(local.status, local.sync_state, server.row("tasks", id)?.get("status")?.toString()))
        }
        val rewards = TestEnv.io { TestEnv.db().transactionDao().getTransactionsByUserId("child-1") }.filter { it.tag == "任务奖励" }
        // One reward of 5.0 for each of the five tasks, with no duplicates.
        assertEquals(ids.map { 5.0 }, rewards.map { it.amount })
    }

    // ---- investments ----

    @Test
    fun buyingChecksBalanceAndTheTenLimitAndBooksTheSubscription() {
        val fam = "pages-buy"
        TestEnv.saveParentAndChild(fam)
        seed(tx(fam, 0, 100.0),
            InvestmentProductEntity(id = "p-gold", user_id = "child-1", family_id = fam, name = "小金库", duration = 30, unit = 0, rate = 3.65))
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        goals.findViewById<View>(R.id.tabManagement).performClick()
        check("one product") { count(goals, R.id.rvAvailableProducts) == 1 }

        // Opens the buy dialog from the only product row, enters amount, expects exactly one toast
        // with the given text, and dismisses the dialog so the next call finds a fresh one.
        fun buy(amount: String, expectToast: String) {
            row(goals, R.id.rvAvailableProducts, 0).findViewById<View>(R.id.btnBuy).performClick()
            check("buy dialog") { dialog()?.findViewById<View>(R.id.btnConfirmBuy) != null && dialog().isShowing }
            val d = dialog()
            check("available balance shown") { d.findViewById<TextView>(R.id.tvAvailableBalance).text.startsWith("当前可用：¥") }
            d.findViewById<EditText>(R.id.etInvestmentAmount).setText(amount)
            val n = toasts()
            d.findViewById<View>(R.id.btnConfirmBuy).performClick()
            check("answer to $amount") { toasts() == n + 1 }
            assertEquals(expectToast, ShadowToast.getTextOfLatestToast())
            d.dismiss()
        }
        fun invs() = TestEnv.io { TestEnv.db().investmentDao().getActiveInvestments("child-1") }
        // The balance as Room computes it right now, with the same query the reset test uses.
        fun balance() = TestEnv.io { TestEnv.db().transactionDao().getBalanceAt("child-1", System.currentTimeMillis()) }

        buy("", "请输入认购金额")
        // 150 is more than the balance of 100, so the purchase is refused and nothing is created.
        buy("150", "余额不足")
        assertEquals(0, invs().size)
        // 60 fits within 100, so an investment of 60 is created along with an expense (type 1) of
        // 60, leaving 100 − 60 = 40.
        buy("60", "申购成功")
        val inv = invs().single()
        assertEquals(60.0, inv.amount, 0.0)
        assertEquals(30 * day, inv.end_time - inv.start_time)
        val booked = TestEnv.io { TestEnv.db().transactionDao().getTransactionsByUserId("child-1") }.single { it.tag == "理财申购" }
        assertEquals(1 to 60.0, booked.type to booked.amount)
        assertEquals(40.0, balance()!!, 0.001)
        check("my investments listed") { count(goals, R.id.rvMyInvestments) == 1 }

        // Nine more running (bought elsewhere): the eleventh is refused whatever the amount.
        seed(*Array(9) { InvestmentEntity(user_id = "child-1", family_id = fam, product_id = "p-gold", amount = 1.0, start_time = now, end_time = now + 30 * day) })
        // 10 is within the balance of 40, so the refusal comes from the count alone, and the
        // balance stays at 40.
        buy("10", "最多只能同时进行10个投资哦")
        assertEquals(10, invs().size)
        assertEquals(40.0, balance()!!, 0.001)
    }

    @Test
    fun totalProfitAddsSettledAndRunningInterest() {
        val fam = "pages-profit"
        TestEnv.saveParentAndChild(fam)
        seed(tx(fam, 0, 500.0, tag = "理财本金"), tx(fam, 2, 3.0, tag = "理财利息"),
            InvestmentProductEntity(id = "p-r", user_id = "child-1", family_id = fam, name = "稳稳", duration = 30, unit = 0, rate = 3.65),
            // 1000 at 3.65% for 10 days so far: 1.00.
            InvestmentEntity(user_id = "child-1", family_id = fam, product_id = "p-r", amount = 1000.0, start_time = now - 10 * day, end_time = now + 20 * day))
        launch()
        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        goals.findViewById<View>(R.id.tabManagement).performClick()
        // The settled interest transaction of 3.00 plus the running 1.00 gives ¥4.00. The 500
        // principal income does not count as profit.
        check("total profit") { text(goals, R.id.tvTotalProfit) == "¥4.00" }
    }

    // ---- settings ----

    @Test
    fun settingsShowsOwnerAndBadgesAndItsRowsLead() {
        val fam = "pages-settings"
        TestEnv.saveParentAndChild(fam)
        // One task at status 1, waiting for confirmation, feeds the pending badge on the
        // reward-task row.
        seed(TaskEntity(user_id = "child-1", family_id = fam, name = "扫地", reward = 3.0, deadline = now + day, status = 1))
        launch()
        act.findViewById<View>(R.id.btnBottomSettings).performClick()
        val s = page<SettingsFragment>()
        // Without an owner override, the parent is the owner, shown with the parent level.
        check("owner shown") { text(s, R.id.tvUserName) == "爸爸" }
        assertEquals("父母端", text(s, R.id.tvUserLevel))
        assertEquals("当前管理：小明", text(s, R.id.tvUserPhone))
        assertEquals("1个孩子", text(s.findViewById(R.id.rlChildMgmt), R.id.tvRowBadge))
        assertEquals("1个待确认", text(s.findViewById(R.id.rlRewardTaskMgmt), R.id.tvRowBadge))
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.cvCoreMgmt).visibility)

        // The rating row only answers with a toast.
        s.findViewById<View>(R.id.rlAppRating).performClick()
        assertEquals("功能待开发", ShadowToast.getTextOfLatestToast())
        s.findViewById<View>(R.id.rlReportingChannel).performClick()
        // The reporting row copies its contact text to the clipboard, where it is read back.
        val clip = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("report@mail.example", clip.getItemAt(0).text.toString())
        s.findViewById<View>(R.id.rlUserAgreement).performClick()
        val web = shadowOf(act).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        // The agreement row opens the web screen with a TITLE extra.
        assertEquals("用户协议", web.getStringExtra("TITLE"))
        s.findViewById<View>(R.id.rlChildMgmt).performClick()
        assertEquals(UserManagementActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        s.findViewById<View>(R.id.llQuickNotify).performClick()
        assertEquals(MessageListActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        s.findViewById<View>(R.id.llQuickTask).performClick()
        val share = shadowOf(act).nextStartedActivity
        // Quick task shares through a chooser that wraps an ACTION_SEND intent.
        assertEquals(android.content.Intent.ACTION_CHOOSER, share.action)
        assertEquals(android.content.Intent.ACTION_SEND,
            share.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!.action)

        s.findViewById<View>(R.id.btnLogout).performClick()
        // Logging out opens the login screen and removes owner_user_id from the preferences.
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertNull(prefs().getString("owner_user_id", null))
    }

    @Test
    fun resetMarksTheFamilysRecordsForDeletion() {
        val fam = "pages-reset"
        TestEnv.saveParentAndChild(fam)
        // A second child and a transaction of another family show which rows the reset reaches.
        seed(UserEntity(id = "child-r2", name = "小红", role = "child", family_id = fam, sync_state = 0),
            tx(fam, 0, 40.0), tx(fam, 0, 25.0, user = "child-r2"),
            GoalEntity(id = "g-r", user_id = "child-1", family_id = fam, name = "球", target_amount = 10.0),
            InvestmentEntity(id = "i-r", user_id = "child-1", family_id = fam, product_id = "p", amount = 5.0, start_time = now, end_time = now + day),
            TaskEntity(id = "t-r", user_id = "child-1", family_id = fam, name = "跑步", reward = 2.0, deadline = now + day),
            TransactionEntity(id = "tx-other", user_id = "other-kid", family_id = "pages-other", type = 0, amount = 9.0))
        launch()
        act.findViewById<View>(R.id.btnBottomSettings).performClick()
        page<SettingsFragment>().findViewById<View>(R.id.rlResetData).performClick()
        check("reset question") { dialog() is AlertDialog && dialog().isShowing }
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        check("reset done") { ShadowToast.getTextOfLatestToast() == "数据已重置" }

        val db = TestEnv.db()
        TestEnv.io {
            // Marked 2 (or, once the push has run, gone): none of them counts any more.
            assertTrue(db.transactionDao().getTransactionsByFamily(fam).all { it.sync_state == 2 })
            assertTrue(db.goalDao().getGoalsByFamily(fam).all { it.sync_state == 2 })
            assertTrue(db.investmentDao().getInvestmentsByFamily(fam).all { it.sync_state == 2 })
            // getBalanceAt returns null once no counted transactions remain, and this holds for
            // both children of the family.
            assertNull(db.transactionDao().getBalanceAt("child-1", System.currentTimeMillis()))
            assertNull(db.transactionDao().getBalanceAt("child-r2", System.currentTimeMillis()))
            assertTrue(db.goalDao().getActiveGoals("child-1").isEmpty())
            assertTrue(db.investmentDao().getActiveInvestments("child-1").isEmpty())
            // Tasks and other families are left alone.
            assertEquals(0, db.taskDao().getTaskById("t-r")!!.sync_state)
            // The other family's transaction keeps its amount of 9.
            assertEquals(9.0, db.transactionDao().getTransactionById("tx-other")!!.amount, 0.0)
        }
    }

    // ---- a child owner ----

    @Test
    fun aChildOwnerSeesNoManagementNoMoneyButtonsAndCannotRedeem() {
        val fam = "pages-childowner"
        TestEnv.saveParentAndChild(fam)
        // The owner is the child, which hides money buttons and management rows.
        prefs().edit().putString("owner_user_id", "child-1").putString("user_role", "child").commit()
        seed(tx(fam, 0, 100.0),
            GoalEntity(id = "g-c", user_id = "child-1", family_id = fam, name = "玩偶", target_amount = 50.0, type = 0))
        launch()
        val home = page<HomeFragment>()
        check("money buttons hidden") { home.findViewById<View>(R.id.layoutActions).visibility == View.GONE }
        val s = page<SettingsFragment>()
        // Management, promotion and quick-action sections are all hidden for a child owner.
        for (id in listOf(R.id.tvCoreMgmtTitle, R.id.cvCoreMgmt, R.id.cvPremiumPromo, R.id.llQuickActions)) {
            assertEquals(View.GONE, s.findViewById<View>(id).visibility)
        }
        assertEquals("子女端", text(s, R.id.tvUserLevel))
        // A child owner sees the family id where a parent sees the managed child.
        assertEquals("家庭ID：$fam", text(s, R.id.tvUserPhone))

        act.findViewById<View>(R.id.btnBottomGoal).performClick()
        val goals = page<GoalFragment>()
        check("goal reached") { count(goals, R.id.rvGoals) == 1 }
        val n = toasts()
        row(goals, R.id.rvGoals, 0).findViewById<View>(R.id.btnAccelerate).performClick()
        check("refused") { toasts() == n + 1 }
        assertEquals("请让家长来兑换这个心愿", ShadowToast.getTextOfLatestToast())
        // No redemption expense was booked for the child.
        assertTrue(TestEnv.io { TestEnv.db().transactionDao().getTransactionsByUserId("child-1") }.none { it.tag == "心愿达成" })
    }
}
